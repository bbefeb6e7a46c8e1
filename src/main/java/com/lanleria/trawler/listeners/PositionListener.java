/*
 * Callback receiving a position parsed by NmeaParser.
 */
package com.lanleria.trawler.listeners;

import com.lanleria.trawler.services.location.NmeaParser;

public interface PositionListener {
    void onPosition(NmeaParser.NmeaPosition position);
}
