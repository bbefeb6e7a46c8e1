package com.lanleria.core.events;

/**
 * Posted on the ServiceHelper bus with a message to show to the user.
 */
public class ErrorEvent {
    private final String message;

    public ErrorEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
