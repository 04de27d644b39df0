package com.synoria.capture.assist;

import app.enums.EntryList;

import app.util.EnumSupport;

import app.functions.SuspendFunction2;

/**
 * Interface for a source that captures the screen content.
 */
public interface CaptureSource {
    /**
     * Starts a capture from the source.
     * @param continuation The callback for the result.
     */
    void capture(SuspendFunction2 continuation);


    /**
     * The result is one of the two Kind values.
     */
    Kind getKind();

    /**
     * Enum for the kind of capture source.
     */
    public enum Kind {
        ASSISTANT, PROJECTION;

        /**
         * This list is built once when Kind loads, so every getEntries call returns the same
         * object.
         */
        private static final EntryList $ENTRIES = EnumSupport.entriesOf(values());

        public static EntryList getEntries() {
            return $ENTRIES;
        }
    }
}
