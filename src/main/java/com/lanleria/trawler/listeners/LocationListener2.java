/*
 * Callback receiving each new Android Location it is given.
 */
package com.lanleria.trawler.listeners;

import android.location.Location;

public interface LocationListener2 {
    void onLocationChange(Location location);
}
