package com.lanleria.core.enums;

/**
 * The source of GPS positions. The value is what is stored under "gps_item_type"; 0, the
 * default of that preference, is the device's own GPS.
 */
public enum ConnectionType {
    BLUETOOTH(1),
    USB(2),
    ON_BOARD(0);

    private final int value;

    ConnectionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown code gives ON_BOARD, as AppConfig does for a missing type.
     */
    public static ConnectionType fromCode(int code) {
        for (ConnectionType type : values()) {
            if (type.value == code) {
                return type;
            }
        }
        return ON_BOARD;
    }
}
