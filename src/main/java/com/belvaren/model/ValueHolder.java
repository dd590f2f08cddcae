/*
 * Mutable holder for a boxed Integer, an untyped payload and a text label. The values are set all
 * at once through the three-argument constructor or one by one through setters, and the
 * no-argument constructor leaves all three null.
 */
package com.belvaren.model;

public class ValueHolder {

    private Integer number;
    private Object payload;
    private String label;

    public ValueHolder() {
    }

    public ValueHolder(Integer number, Object payload, String label) {
        this.number = number;
        this.payload = payload;
        this.label = label;
    }

    /**
     * Returns an Integer that may be null, so unboxing it into an int throws NullPointerException
     * when nothing was set.
     */
    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
