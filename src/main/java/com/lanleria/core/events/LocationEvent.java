package com.lanleria.core.events;

import android.location.Location;

/**
 * Posted on the ServiceHelper bus when a new position is known.
 */
public class LocationEvent {
    private final Location location;

    public LocationEvent(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
