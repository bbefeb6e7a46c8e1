/*
 * Selectable item for the onboard GPS source, with a fixed id, an onboard-location icon and
 * priority 10.
 */
package com.lanleria.trawler.data;

import com.lanleria.trawler.R;

public class GpsOnboardItem extends SelectableItem {
    public GpsOnboardItem(String s) {
        super(s, "GPS_ONBOARD_ID");
    }

    public int getIconRes() {
        return R.drawable.ic_location_onboard;
    }

    public int getPriority() {
        return 10;
    }
}
