/*
 * Runs one per-model call on an OdooClient, chosen by kind. Kind 0 checks create access. Kind 1
 * loads field definitions, first from the client's in-memory cache, then from the file cache, then
 * from the server. Kind 2 refetches the fields, and kind 3 or any higher kind drops the cached
 * field entry. Any throwable from run leaves unwrapped through sneakyThrow, so callers such as
 * TaskRunner see the original exception type.
 */
package app.capture.model;

import app.cache.CacheEntry;
import app.cache.FileCache;
import app.domain.ModelCalls;

import functions.Task;

import org.json.JSONObject;

public final class FieldFetchTask implements Task {
    public final OdooClient $client;
    public final String $model;
    public final int kind;

    /**
     * The two-argument form always builds kind 0, the access check that ModelAccess schedules.
     */
    public FieldFetchTask(String str, OdooClient odooClient) {
        this.kind = 0;
        this.$model = str;
        this.$client = odooClient;
    }

    public FieldFetchTask(OdooClient odooClient, String str, int i) {
        this.kind = i;
        this.$client = odooClient;
        this.$model = str;
    }

    @Override
    public final Object run() {
        try {
            Boolean bool;
            switch (this.kind) {
                case 0:
                    String str = this.$model;
                    OdooClient odooClient = this.$client;
                    try {
                        if (false) {
                            throw (ApiException) null;
                        }
                        bool = ModelCalls.checkAccess(str, odooClient);
                    } catch (ApiException e) {
                        // Access errors become a three-state result: UNSUPPORTED_MODULE gives
                        // null, ACCESS_DENIED gives false, and any other code is rethrown.
                        String code = e.normalizedCode();
                        if (code.equals("UNSUPPORTED_MODULE")) {
                            bool = null;
                        } else {
                            if (!code.equals("ACCESS_DENIED")) {
                                throw e;
                            }
                            bool = Boolean.FALSE;
                        }
                    }
                    return bool;
                case 1:
                    OdooClient odooClient2 = this.$client;
                    String str2 = this.$model;
                    // An in-memory hit returns at once without touching the file cache.
                    JSONObject jSONObject = (JSONObject) odooClient2.fieldsCache.get(str2);
                    if (jSONObject == null) {
                        FileCache cache = FileCache.INSTANCE;
                        CacheEntry entry = FileCache.read(odooClient2.cacheKey(), "fields", str2);
                        if (entry != null) {
                            jSONObject = entry.value;
                            long age = entry.age;
                            // Bir haftadan eski kayıtlar kullanılmaz, altı saatten eskiler arka planda yenilenir
                            if (age < 604800000L) {
                                odooClient2.fieldsCache.put(str2, jSONObject);
                                // fetchedAt starts as the disk record's savedAt. It is moved to
                                // the current clock time only when a background refetch is queued.
                                odooClient2.fieldsFetchedAt.put(str2, entry.savedAt);
                                if (age > 21600000L) {
                                    odooClient2.fieldsFetchedAt.put(str2, FileCache.clock.now());
                                    // The stale but usable value is returned right away, while a
                                    // kind-2 task refetches it in the background.
                                    FileCache.prefetch(odooClient2.cacheKey(), "fields", str2, new FieldFetchTask(odooClient2, str2, 2));
                                }
                                return jSONObject;
                            }
                        }
                        // A miss on disk, or a record a week old or more, falls through to a
                        // blocking fetch from the server.
                        jSONObject = odooClient2.fetchFields(str2);
                    }
                    return jSONObject;
                case 2:
                    this.$client.fetchFields(this.$model);
                    return kotlin.Unit.INSTANCE;
                case 3:
                    this.$client.invalidateField(this.$model);
                    return kotlin.Unit.INSTANCE;
                // Kind 3 and every unknown kind do the same thing: invalidate the field entry.
                default:
                    this.$client.invalidateField(this.$model);
                    return kotlin.Unit.INSTANCE;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Denetimli istisnaları sarmadan yeniden fırlatır
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
