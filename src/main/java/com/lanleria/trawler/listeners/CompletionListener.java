/*
 * Callback told that an operation has finished, with no result.
 */
package com.lanleria.trawler.listeners;

public interface CompletionListener {
    void onComplete();
}
