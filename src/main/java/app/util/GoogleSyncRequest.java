package app.util;

/** The category a KeyedRecord carries; KeyedRecord only compares it. */
public final class GoogleSyncRequest {
}
