/*
 * Fetches activity records tied to a map of linked records, in two modes. Mode 0 turns the links
 * into an in-clause over the model and id fields, then posts one batch with the spec's mapped
 * fields, asking for at most 120 activities ordered by deadline. Any other mode runs a mode-0 copy
 * through the searcher's fetchOrLog under the spec's model name and returns the records tagged
 * "acts".
 */
package app.odoo.sync;

import app.util.JsonArrayUtil;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

import kotlin.Pair;
import task.Task;

public final class ActivityQuery implements Task {
    /**
     * Chooses the run branch; only 0 performs the request directly.
     */
    public final int mode;

    public final RecordSearcher source;
    public final JsonFieldMap spec;
    public final LinkedHashMap links;

    public ActivityQuery(RecordSearcher source_, JsonFieldMap spec_, LinkedHashMap links_, int arg) {
        mode = arg;
        source = source_;
        spec = spec_;
        links = links_;
    }

    @Override
    public final Object run() {
        switch (mode) {
            case 0: {
                OdooRecordGateway gateway = source.session;
                JsonFieldMap spec_ = spec;
                String modelName = spec_.modelName;
                String resModel = spec_.getKey("resModel");
                if (resModel == null) {
                    // The default field names apply when the spec maps no resModel or resId key.
                    resModel = "res_model";
                }
                String resId = spec_.getKey("resId");
                if (resId == null) {
                    resId = "res_id";
                }
                JSONArray domain = JsonArrayUtil.buildInClause(resModel, resId, links);
                List fields = spec_.keysOf("resModel", "resId", "resName", "summary", "type", "deadline", "user",
                        "note", "state", "category", "icon", "canWrite");
                String deadline = spec_.getKey("deadline");
                // An unmapped deadline gives "date_deadline asc, id asc", and id orders activities
                // that share a deadline.
                return gateway.postBatch(modelName, domain, fields, 120,
                        (deadline == null ? "date_deadline" : deadline).concat(" asc, id asc"));
            }
            default: {
                JsonFieldMap s = spec;
                String modelName = s.modelName;
                RecordSearcher searcher = source;
                JSONArray records = searcher.fetchOrLog(modelName,
                        new ActivityQuery(searcher, s, links, 0));
                return new Pair("acts", records);
            }
        }
    }
}
