/*
 * Callback signalling that something has updated, with no payload.
 */
package com.lanleria.trawler.listeners;

public interface UpdateListener {
    void onUpdate();
}
