package com.synoria.capture.assist;

import app.enums.EntryList;

import app.util.EnumSupport;

/**
 * This enum class represents the different types of assistance that can be provided during the capture process.
 */
public enum AssistKind {
    TEXT, OCR_FALLBACK, PROTECTED, OWN_APP, NOT_READY, TIMEOUT;

    /**
     * This list is built once at class load, so getEntries returns the same object on every call.
     */
    private static final EntryList $ENTRIES = EnumSupport.entriesOf(values());

    public static EntryList getEntries() {
        return $ENTRIES;
    }
}
