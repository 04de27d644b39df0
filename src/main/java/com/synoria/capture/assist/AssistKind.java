package com.synoria.capture.assist;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

/**
 * This enum class represents the different types of assistance that can be provided during the capture process.
 */
public enum AssistKind {
    TEXT, OCR_FALLBACK, PROTECTED, OWN_APP, NOT_READY, TIMEOUT;

    /**
     * This list is built once at class load, so getEntries returns the same object on every call.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
