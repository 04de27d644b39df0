/*
 * Value object that takes four fields from an AppServices holder, with equality and hashing
 * defined over those four fields.
 */
package app.util;

import app.connection.Preconditions;
import app.dispatch.AppServices;
import app.ui.ViewMode;
import java.util.Arrays;

public final class KeyedRecord {
    public final String name;
    public final GoogleSyncRequest category;
    public final String label;
    public final ViewMode kind;

    /**
     * Casts first through fourth to the field types. A value of another type throws
     * ClassCastException here, so no half-built record exists.
     */
    public KeyedRecord(AppServices appServices) {
        this.name = (String) appServices.first;
        this.category = (GoogleSyncRequest) appServices.second;
        this.label = (String) appServices.third;
        this.kind = (ViewMode) appServices.fourth;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof KeyedRecord)) {
            return false;
        }
        KeyedRecord keyedRecord = (KeyedRecord) obj;
        // Two records are equal when name, category, label and kind each compare equal through
        // Preconditions.equal.
        return Preconditions.equal(this.name, keyedRecord.name) && Preconditions.equal(null, null) && Preconditions.equal(this.category, keyedRecord.category) && Preconditions.equal(null, null) && Preconditions.equal(this.label, keyedRecord.label) && Preconditions.equal(this.kind, keyedRecord.kind) && Preconditions.equal(null, null) && Preconditions.equal(null, null) && Preconditions.equal(null, null);
    }

    @Override
    public final int hashCode() {
        // The null slots sit at fixed positions, so the hash varies only with the four fields.
        // Records that are equal on them get the same hash.
        return Arrays.hashCode(new Object[]{this.name, null, this.category, null, this.label, this.kind, null, null, null});
    }
}
