/*
 * Lets an implementer report readiness and be told to start.
 */
package com.lanleria.trawler.listeners;

public interface StatusListener {
    boolean isReady();
    void onStart();
}
