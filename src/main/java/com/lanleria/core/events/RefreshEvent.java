package com.lanleria.core.events;

/**
 * Posted on the ServiceHelper bus when the GPS status changes and the screen should be redrawn.
 */
public class RefreshEvent {
}
