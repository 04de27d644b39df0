package com.synoria.capture.assist;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

/**
 * This enum class defines the different states that the setup process can be in.
 */
public enum AssistSetupState {
    READY,
    NOT_DEFAULT,
    NOT_RUNNING,
    TEXT_OFF,
    ALL_OFF;

    /**
     * This list is created once at class load, and each getEntries call returns that instance.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
