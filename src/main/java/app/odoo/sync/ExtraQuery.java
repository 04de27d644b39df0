/*
 * Reads the given partner ids from the spec's model, in two modes. Mode 0 asks the gateway for
 * those records with the mapped contact fields. Any other mode runs a mode-0 copy through the
 * searcher's fetchOrLog and returns the records tagged "extra".
 */
package app.odoo.sync;

import task.Task;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import kotlin.Pair;

public final class ExtraQuery implements Task {
    public final int mode;

    public final RecordSearcher source;
    public final JsonFieldMap spec;
    public final ArrayList partnerIds;

    public ExtraQuery(RecordSearcher source_, JsonFieldMap spec_, ArrayList partnerIds_, int arg) {
        mode = arg;
        source = source_;
        spec = spec_;
        partnerIds = partnerIds_;
    }

    @Override
    public final Object run() {
        switch (mode) {
            case 0: {
                OdooRecordGateway gateway = source.session;
                JsonFieldMap spec_ = spec;
                String modelName = spec_.modelName;
                List fields = spec_.keysOf("name", "phone", "mobile", "email", "parent", "children", "company",
                        "function", "user", "write");
                // A read by id passes no domain, limit or order, unlike the postBatch searches of
                // the sibling queries.
                return gateway.readRecords(modelName, partnerIds, fields);
            }
            default: {
                JsonFieldMap s = spec;
                String modelName = s.modelName;
                RecordSearcher searcher = source;
                JSONArray records = searcher.fetchOrLog(modelName,
                        new ExtraQuery(searcher, s, partnerIds, 0));
                return new Pair("extra", records);
            }
        }
    }
}
