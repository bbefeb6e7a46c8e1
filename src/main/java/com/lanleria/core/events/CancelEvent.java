package com.lanleria.core.events;

/**
 * Posted on the ServiceHelper bus when the user cancels or closes the current screen.
 */
public class CancelEvent {
}
