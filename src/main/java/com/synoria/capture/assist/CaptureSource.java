package com.synoria.capture.assist;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

import app.overlay.CaptureRequest;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Interface for a source that captures the screen content.
 */
public interface CaptureSource {
    /**
     * Starts a capture from the source.
     * @param done The callback for the result: the captured data and whether the capture failed.
     */
    void capture(Function2<? super CaptureRequest, ? super Boolean, Unit> done);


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
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }
}
