package com.lanleria.core.events;

/**
 * Posted on the ServiceHelper bus when the server asks the user to log in again.
 */
public class ReauthenticationEvent {
}
