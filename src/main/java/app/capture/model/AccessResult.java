package app.capture.model;

import java.util.LinkedHashMap;

/**
 * Availability keyed by requestId in request order, with the caller's timestamp.
 */
public final class AccessResult {
    public final LinkedHashMap accessMap;
    public final long timestamp;

    public AccessResult(LinkedHashMap accessMap, long j) {
        this.accessMap = accessMap;
        this.timestamp = j;
    }
}
