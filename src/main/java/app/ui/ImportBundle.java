/*
 * Groups the merged payload, the raw payload bytes and the entry list. The fields are final, but
 * the array and list are stored as given and stay mutable.
 */
package app.ui;

import app.media.MergedPayload;

import java.util.ArrayList;

public final class ImportBundle {
    public final MergedPayload merged;
    public final byte[] payload;
    public final ArrayList entries;

    public ImportBundle(MergedPayload merged, byte[] bArr, ArrayList arrayList) {
        this.merged = merged;
        this.payload = bArr;
        this.entries = arrayList;
    }
}
