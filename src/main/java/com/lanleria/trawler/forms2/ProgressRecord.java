package com.lanleria.trawler.forms2;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The summary of the selected trip, shared through Helpers.getCallback() and kept in saved state.
 * TripListFragment fills the general fields as key=trip id (hail number), title=date,
 * subtitle=vessel, note=trip type name, status, selected=mandate SSR catch, enabled=vessel EM RTV;
 * count holds the trip's retained catch weight. The trip names below read the same fields.
 */
public class ProgressRecord implements Serializable {

    /**
     * The last retained weight shown per trip id in the trip list.
     */
    public static HashMap<String, Integer> counts = new HashMap<>();

    private String status;
    private String key;
    private String note;
    private String title;
    private String subtitle;
    private boolean selected;
    private boolean enabled;
    private int count;

    public ProgressRecord() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    // The trip's names for the same fields

    public String getHailNumber() {
        return key;
    }

    public String getTripSerialId() {
        return key;
    }

    public String getFormId() {
        return key;
    }

    public String getTripDate() {
        return title;
    }

    public String getVesselName() {
        return subtitle;
    }

    public String getTripStatus() {
        return status;
    }

    public String getOptionName() {
        return note;
    }

    public boolean isSsrEnabled() {
        return selected;
    }

    public boolean areFieldsMandatory() {
        return selected;
    }

    public boolean isRtv() {
        return enabled;
    }

    public int getTotalRetainedWeight() {
        return count;
    }

    public void setTotalRetainedWeight(int weight) {
        this.count = weight;
    }

    public int getTotalWeight() {
        return count;
    }

    public int getCatchWeight() {
        return count;
    }

    public void setCatchWeight(int weight) {
        this.count = weight;
    }
}
