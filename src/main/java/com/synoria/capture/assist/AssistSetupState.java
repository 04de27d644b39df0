package com.synoria.capture.assist;

import app.enums.EntryList;

import app.util.EnumSupport;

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
    private static final EntryList $ENTRIES = EnumSupport.entriesOf(values());

    public static EntryList getEntries() {
        return $ENTRIES;
    }
}
