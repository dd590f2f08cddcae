package org.raltalor.collect.android.pojo;

/**
 * One counter of CounterActivity: its value, the tag of its view and its title. Stored as JSON by
 * gson, so the field names are the stored names.
 */
public class CounterData {
    public int viewValue;
    public Double viewTag;
    public String counterTitle;

    public CounterData(int viewValue, Double viewTag, String counterTitle) {
        this.viewValue = viewValue;
        this.viewTag = viewTag;
        this.counterTitle = counterTitle;
    }

    public Double getViewTag() {
        return viewTag;
    }

    public void setViewValue(int viewValue) {
        this.viewValue = viewValue;
    }

    public void setCounterTitle(String counterTitle) {
        this.counterTitle = counterTitle;
    }
}
