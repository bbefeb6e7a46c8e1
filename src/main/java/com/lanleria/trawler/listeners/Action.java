/*
 * Single callback with no arguments and no result.
 */
package com.lanleria.trawler.listeners;

public interface Action {
    void invoke();
}
