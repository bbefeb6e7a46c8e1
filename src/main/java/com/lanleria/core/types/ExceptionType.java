package com.lanleria.core.types;

/**
 * Kind of failure sent to ExceptionReceiver; its ordinal travels in the int extra
 * "broadcast_exception_type".
 */
public enum ExceptionType {
    UNKNOWN,
    NETWORK,
    UNAUTHORIZED,
    REAUTHENTICATION_REQUIRED;

    /**
     * An ordinal out of range gives UNKNOWN.
     */
    public static ExceptionType fromOrdinal(int ordinal) {
        if (ordinal < 0 || ordinal >= values().length) {
            return UNKNOWN;
        }
        return values()[ordinal];
    }
}
