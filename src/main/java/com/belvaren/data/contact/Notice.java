/*
 * Plain holder for a message: title, body, optional note, start and dismissed dates, a content
 * time window in milliseconds and an integer type drawn from the TYPE_ constants. It has no
 * persistence or logic of its own; callers fill it through the five-argument constructor or the
 * setters and read it back through the getters.
 */
package com.belvaren.data.contact;

import java.util.Date;

public class Notice {

    /**
     * The numeric codes below carry no meaning inside this class, and type is a plain int, so
     * setType also accepts values outside this set.
     */
    public static final int TYPE_101 = 101;
    public static final int TYPE_102 = 102;
    public static final int TYPE_103 = 103;
    public static final int TYPE_104 = 104;
    public static final int TYPE_105 = 105;
    public static final int TYPE_106 = 106;
    public static final int TYPE_107 = 107;
    
    /**
     * receivedTime, startMillis and endMillis are boxed Longs and may be null, so a caller
     * unboxing them into a long must check first.
     */
    private Long receivedTime;
    private String title;
    private Date startDate;
    private Date dismissedDate;
    private int type;
    private String note;
    private String body;
    private Long startMillis;
    private Long endMillis;

    public Notice() {
        // Blank Constructor for calling set methods
    }

    /**
     * Starts every message built this way as TYPE_101, not yet dismissed and without a note;
     * receivedTime is not set and stays null. The blank constructor instead leaves type at 0,
     * which matches none of the constants.
     */
    public Notice(String title, Date startDate, String body,
                  Long startMillis, Long endMillis) {
        super();
        this.title = title;
        this.startDate = startDate;
        this.body = body;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.type = TYPE_101;
        this.dismissedDate = null;
        this.note = null;
    }

    /**
     * Time received
     */
    public Long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(Long receivedTime) {
        this.receivedTime = receivedTime;
    }


    /**
     * Title of the message
     */

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Start date of message
     *
     * @return Date start date
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Dismissed date
     */
    public Date getDismissedDate() {
        return dismissedDate;
    }

    public void setDismissedDate(Date dismissedDate) {
        this.dismissedDate = dismissedDate;
    }

    /**
     * Content start time
     */
    public Long getStartMillis() {
        return startMillis;
    }

    public void setStartMillis(Long startMillis) {
        this.startMillis = startMillis;
    }

    /**
     * Content end time
     */
    public Long getEndMillis() {
        return endMillis;
    }

    public void setEndMillis(Long endMillis) {
        this.endMillis = endMillis;
    }

    /**
     * Message type
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Any Note associated with message
     */
    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Message body
     *
     * @return String message body
     */
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

}
