/*
 * Selectable title row with a fixed id, no icon (resource 0) and priority 20.
 */
package com.lanleria.trawler.data;

public class GpsTitleItem extends SelectableItem {
    public GpsTitleItem(String s) {
        super(s, "GPS_TITLE_ID");
    }

    public int getIconRes() {
        return 0;
    }

    public int getPriority() {
        return 20;
    }
}
