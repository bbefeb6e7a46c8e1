package com.lanleria.trawler.forms;

/**
 * A form's upload status. value is what FormStatusStore keeps in the preferences; rank orders the
 * statuses from a new form to an uploaded one (DEFAULT < DRAFT < PENDING < SUBMITTED).
 */
public enum FormStatus {
    DEFAULT(0, 0),
    DRAFT(1, 1),
    PENDING(2, 2),
    SUBMITTED(3, 3);

    public final int value;
    public final int rank;

    FormStatus(int value, int rank) {
        this.value = value;
        this.rank = rank;
    }

    /**
     * An unknown value reads as DEFAULT.
     */
    public static FormStatus fromValue(int value) {
        for (FormStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return DEFAULT;
    }
}
