/*
 * Declares one no-argument callback, onDone, for listeners to implement.
 */
package com.lanleria.trawler.forms2;

public interface FormListener {
    public void onDone();
}
