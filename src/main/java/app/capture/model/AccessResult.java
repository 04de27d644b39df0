/*
 * Holds a map from request id to TypeAvailability, in request order, together with the timestamp
 * passed in.
 */
package app.capture.model;

import java.util.LinkedHashMap;

public final class AccessResult {
    public final LinkedHashMap<String, TypeAvailability> accessMap;
    public final long timestamp;

    public AccessResult(LinkedHashMap<String, TypeAvailability> accessMap, long j) {
        this.accessMap = accessMap;
        this.timestamp = j;
    }
}
