/*
 * Searches partner records in two modes. The mode-0 task returns null when it has no spec;
 * otherwise it runs a mode-1 copy through the searcher's fetchOrLog under the spec's model name.
 * Mode 1 builds the partner domain from the values and extra terms and posts one batch of at most
 * 20 records with the mapped contact fields.
 */
package app.odoo.sync;

import task.Task;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class RecordQuery implements Task {
    public final int mode;

    public final RecordSearcher source;
    public final JsonFieldMap spec;
    public final ArrayList values;
    public final List extraDomain;

    /** [spec] is known non-null by the caller. */
    public RecordQuery(RecordSearcher source_, JsonFieldMap spec_, ArrayList values_, List extraDomain_) {
        // Only the argument order tells this direct-request constructor apart from the mode-0
        // wrapper below.
        mode = 1;
        source = source_;
        spec = spec_;
        values = values_;
        extraDomain = extraDomain_;
    }

    public RecordQuery(JsonFieldMap spec_, RecordSearcher source_, ArrayList values_, List extraDomain_) {
        mode = 0;
        spec = spec_;
        source = source_;
        values = values_;
        extraDomain = extraDomain_;
    }

    @Override
    public final Object run() {
        switch (mode) {
            case 0: {
                JsonFieldMap spc = spec;
                JSONArray result;
                // A null spec skips the request entirely rather than failing.
                if (spc != null) {
                    String modelName = spc.modelName;
                    RecordSearcher searcher = source;
                    result = searcher.fetchOrLog(modelName, new RecordQuery(searcher, spc, values, extraDomain));
                } else {
                    result = null;
                }
                return result;
            }
            default: {
                JsonFieldMap s = spec;
                RecordSearcher searcher = source;
                OdooRecordGateway gateway = searcher.session;
                String modelName = s.modelName;
                JSONArray d = searcher.partnerDomain(s, values, extraDomain);
                List creatorFields = s.keysOf("name", "phone", "mobile", "email", "parent", "children", "company",
                        "function", "user", "write", "active");
                List keys = creatorFields;
                String key = s.getKey("write");
                // A mapped write field f gives the order "f desc, id desc"; without one, the order
                // argument is null.
                return gateway.postBatch(modelName, d, keys, 20, key != null ? key.concat(" desc, id desc") : null);
            }
        }
    }
}
