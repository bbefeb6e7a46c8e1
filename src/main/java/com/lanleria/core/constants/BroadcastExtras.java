/*
 * Intent extra key for the connection state carried in broadcasts.
 */
package com.lanleria.core.constants;

public class BroadcastExtras {
    public static final String IS_CONNECTED = "is_connected";
}
