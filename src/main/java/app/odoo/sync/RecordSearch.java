/*
 * Builds and runs per-kind record searches that end in a CtxAction holding the records, a flag for
 * more than 15 of them and a flag for a null fetch. The phone and e-mail constructor takes spec
 * and domain from a kind map; run in mode 5 hands a mode-0 copy to the searcher's fetchOrLog, and
 * mode 0 posts the domain plus the kind's extra terms. Mode 1 treats domain as partner ids, builds
 * a domain according to the kind's ordinal and fetches through FetchRecordsTask. Two static
 * helpers build a filter domain and search several models.
 */
package app.odoo.sync;

import common.ArrayUtils;
import common.ListUtils;
import outbox.DraftUtils;
import task.Task;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public final class RecordSearch implements Task {
    /**
     * 0 posts a ready domain, 5 runs the phone and e-mail search, and any other value, 1 included,
     * runs the partner-linked search.
     */
    public final int mode;

    public final RecordSearcher source;
    public final JsonFieldMap spec;
    /**
     * A full domain in modes 0 and 5, but a list of partner ids in the partner-linked mode.
     */
    public final JSONArray domain;
    public final RecordKind kind;

    /**
     * Builds the direct-request task used inside fetchOrLog.
     */
    public RecordSearch(RecordSearcher source_, JsonFieldMap spec_, JSONArray domain_, RecordKind kind_) {
        mode = 0;
        source = source_;
        spec = spec_;
        domain = domain_;
        kind = kind_;
    }

    /**
     * Builds the partner-linked task; only the argument order differs from the constructor above.
     */
    public RecordSearch(RecordSearcher source_, RecordKind kind_, JsonFieldMap spec_, JSONArray domain_) {
        mode = 1;
        source = source_;
        kind = kind_;
        spec = spec_;
        domain = domain_;
    }

    /**
     * The kind's own records matched by phone or e-mail (mode [arg]): the spec is the kind's entry
     * in [kinds], the domain is built from the phone patterns and addresses.
     */
    public RecordSearch(java.util.Map kinds, RecordKind kind_, RecordSearcher source_, java.util.ArrayList phones, List emails, int arg) {
        mode = arg;
        source = source_;
        kind = kind_;
        // Null when kinds has no entry for the kind, which leaves domain null as well and makes
        // mode 5 return null.
        spec = (JsonFieldMap) kinds.get(kind_);
        domain = spec != null ? source_.partnerDomain(spec, phones, emails) : null;
    }

    @Override
    public final Object run() {
        try {
            switch (mode) {
                case 5: {
                    // A kind the server lacks, or one with no phone or e-mail terms, searches nothing.
                    if (spec == null || domain == null || domain.length() == 0) {
                        return null;
                    }
                    // The nested task comes from the first constructor, so inside fetchOrLog it
                    // runs the mode-0 branch.
                    JSONArray recs = source.fetchOrLog(spec.modelName, new RecordSearch(source, spec, domain, kind));
                    JSONArray usable = recs != null ? recs : new JSONArray();
                    // Mode 0 asks for 16 records, one over the 15 threshold, so a full batch of 16
                    // sets the flag; a null fetch gives an empty list and sets the last flag
                    // instead.
                    return new CtxAction(kind, spec, usable, usable.length() > 15, recs == null);
                }
                case 0: {
                    OdooRecordGateway gateway = source.session;
                    JsonFieldMap spc = spec;
                    String modelName = spc.modelName;
                    // The kind's extra terms, or an empty array, follow the given domain in one
                    // flat list.
                    JSONArray jsonArray = extraOrEmpty(kind, spc);
                    JSONArray d = domain;
                    JSONArray out = new JSONArray();
                    JSONArray[] arrays = new JSONArray[]{ d, jsonArray };
                    Iterator it = ArrayUtils.toList(arrays).iterator();
                    while (it.hasNext()) {
                        JSONArray arr = (JSONArray) it.next();
                        int len = arr.length();
                        for (int i = 0; i < len; i++) {
                            out.put(arr.get(i));
                        }
                    }
                    RecordKind kind_ = kind;
                    JsonFieldMap spc_ = spec;
                    List fields = source.readFields(kind_, spc_);
                    String key = spc_.getKey("write");
                    // A mapped write field f orders by "f desc, id desc"; otherwise the order is
                    // null.
                    return gateway.postBatch(modelName, out, fields, 16,
                            key != null ? key.concat(" desc, id desc") : null);
                }
                default: {
                    JsonFieldMap spec_ = spec;
                    // Ordinals 1 to 6 link through this field; when the spec lacks it, those kinds
                    // get no domain and run returns null.
                    String partner = spec_.getKey("partner");
                    String hydration = spec_.modelName;
                    RecordKind kind_ = kind;
                    RecordSearcher searcher = source;
                    // In this mode domain holds partner ids, used as the right side of each "in"
                    // term.
                    JSONArray d = domain;
                    JSONArray current;
                    // Switches on the raw ordinal, so reordering RecordKind constants changes which
                    // domain a kind gets.
                    switch (kind_.ordinal()) {
                        // Ordinals 1 to 3 share one rule: the partner term followed by the kind's
                        // extra terms.
                        case 1:
                        case 2:
                        case 3: {
                            if (partner == null) {
                                current = null;
                                break;
                            }
                            // For partner field p and ids [7, 9], this yields [[p, in, [7, 9]]]
                            // plus any extra terms.
                            JSONArray[] arrays = new JSONArray[]{
                                    DraftUtils.jsonArray(DraftUtils.jsonArray(partner, "in", d)),
                                    extraOrEmpty(kind_, spec_)};
                            current = new JSONArray();
                            Iterator it = ArrayUtils.toList(arrays).iterator();
                            while (it.hasNext()) {
                                JSONArray arr = (JSONArray) it.next();
                                int len = arr.length();
                                for (int i = 0; i < len; i++) {
                                    current.put(arr.get(i));
                                }
                            }
                            break;
                        }
                        // Ordinal 4 matches on the record's own partner or, when a project field
                        // is mapped, on the project's partner.
                        case 4: {
                            if (partner == null) {
                                current = null;
                                break;
                            }
                            String project = spec_.getKey("project");
                            JSONArray projectMatch;
                            if (project != null) {
                                DateTimeFormatter dateFormat = DraftUtils.DATE_FORMAT;
                                // The dotted path follows the project relation to its partner_id
                                // field.
                                projectMatch = DraftUtils.jsonArray(project.concat(".partner_id"), "in", d);
                            } else {
                                projectMatch = null;
                            }
                            Object[] partnerMatch = {partner, "in", d};
                            JSONArray match;
                            if (projectMatch != null) {
                                // With project field q, the match becomes ["|", [p, in, ids],
                                // [q.partner_id, in, ids]].
                                List alternatives = ListUtils.asList(
                                        new JSONArray[]{DraftUtils.jsonArray(partnerMatch), projectMatch});
                                match = new JSONArray();
                                if (!alternatives.isEmpty()) {
                                    // Prefix notation: one "|" for each alternative after the first.
                                    int ors = alternatives.size() - 1;
                                    for (int i = 0; i < ors; i++) {
                                        match.put("|");
                                    }
                                    Iterator alt = alternatives.iterator();
                                    while (alt.hasNext()) {
                                        match.put(alt.next());
                                    }
                                }
                            } else {
                                // Without a project field, only the partner term remains, as a
                                // one-term domain.
                                match = DraftUtils.jsonArray(DraftUtils.jsonArray(partnerMatch));
                            }
                            // The extra terms come after the match as separate entries, so the
                            // server ands them with the whole "|" group.
                            JSONArray[] arrays = new JSONArray[]{match, extraOrEmpty(kind_, spec_)};
                            current = new JSONArray();
                            Iterator it = ArrayUtils.toList(arrays).iterator();
                            while (it.hasNext()) {
                                JSONArray arr = (JSONArray) it.next();
                                int len = arr.length();
                                for (int i = 0; i < len; i++) {
                                    current.put(arr.get(i));
                                }
                            }
                            break;
                        }
                        // Ordinal 5 restricts records to the draft, sent or sale state, but only
                        // when a state field is mapped.
                        case 5: {
                            if (partner == null) {
                                current = null;
                                break;
                            }
                            JSONArray base = DraftUtils.jsonArray(DraftUtils.jsonArray(partner, "in", d));
                            String state = spec_.getKey("state");
                            JSONArray[] arrays = new JSONArray[]{base,
                                    state != null
                                    ? DraftUtils.jsonArray(DraftUtils.jsonArray(state, "in",
                                            DraftUtils.jsonArray("draft", "sent", "sale")))
                                    : new JSONArray()};
                            current = new JSONArray();
                            Iterator it = ArrayUtils.toList(arrays).iterator();
                            while (it.hasNext()) {
                                JSONArray arr = (JSONArray) it.next();
                                int len = arr.length();
                                for (int i = 0; i < len; i++) {
                                    current.put(arr.get(i));
                                }
                            }
                            break;
                        }
                        // Ordinal 6 starts from the partner term; each of the type, state and pay
                        // fields that is mapped adds one condition, and unmapped ones are left
                        // out.
                        case 6: {
                            if (partner == null) {
                                current = null;
                                break;
                            }
                            // acc is a single term; wrapping it once makes the domain list that
                            // the optional terms are put into.
                            JSONArray acc = DraftUtils.jsonArray(partner, "in", d);
                            // "[type in invoice/receipt] [posted] [unpaid]"
                            current = DraftUtils.jsonArray(acc);
                            String type = spec_.getKey("type");
                            if (type != null) {
                                current.put(DraftUtils.jsonArray(type, "in",
                                        DraftUtils.jsonArray("out_invoice", "out_receipt")));
                            }
                            String state = spec_.getKey("state");
                            if (state != null) {
                                current.put(DraftUtils.jsonArray(state, "=", "posted"));
                            }
                            String payState = spec_.getKey("pay");
                            if (payState != null) {
                                current.put(DraftUtils.jsonArray(payState, "in",
                                        DraftUtils.jsonArray("not_paid", "partial")));
                            }
                            break;
                        }
                        // Ordinal 7 links through the partners field rather than partner, and
                        // returns null when that field is unmapped.
                        case 7: {
                            String pPartners = spec_.getKey("partners");
                            if (pPartners == null) {
                                current = null;
                                break;
                            }
                            JSONArray acc = DraftUtils.jsonArray(DraftUtils.jsonArray(pPartners, "in", d));
                            // Only events starting from one hour ago onwards.
                            String from = spec_.getKey("start");
                            if (from != null) {
                                // The clock yields epoch milliseconds; 3600000 ms is one hour, so
                                // a clock at 10:00 gives a lower bound of 09:00 in the searcher's
                                // date format.
                                long nowMillis = ((Number) searcher.clock.invoke()).longValue();
                                Instant instant = Instant.ofEpochMilli(nowMillis - 3600000L);
                                acc.put(DraftUtils.jsonArray(from, ">=",
                                        searcher.dateFormat.format(instant)));
                            }
                            current = acc;
                            break;
                        }
                        // Ordinal 0 and any ordinal above 7 have no rule.
                        default: {
                            current = null;
                            break;
                        }
                    }
                    if (current == null) {
                        return null;
                    }
                    // Passes a limit of 6 for the EVENT kind and 16 for every other kind.
                    int limit = kind_ == RecordKind.EVENT ? 6 : 16;
                    RecordSearcher s = searcher;
                    // The built domain goes to FetchRecordsTask with mode 0, under the spec's
                    // model name.
                    JSONArray recs = s.fetchOrLog(hydration,
                            new FetchRecordsTask(s, spec_, current, kind_, limit, 0));
                    // Tasks retry with the plain partner ids when the first query returns null.
                    if (recs == null && kind_ == RecordKind.TASK) {
                        // The retry hands over the partner id list itself in place of the built
                        // domain, with mode 1.
                        recs = s.fetchOrLog(hydration,
                                new FetchRecordsTask(s, spec_, d, kind_, limit, 1));
                    }
                    JSONArray usable = recs != null ? recs : new JSONArray();
                    // A null fetch counts as zero records, so the flag is false then; 16 records
                    // set it, 15 do not.
                    boolean truncated = (recs != null ? recs.length() : 0) > 15;
                    return new CtxAction(kind_, spec_, usable, truncated, recs == null);
                }
            }
        } catch (Throwable thrown) {
            // The original throwable, checked ones included, leaves run unwrapped.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast performs no check; the RuntimeException return type only lets
        // callers write throw rethrow(...).
        throw (T) thrown;
    }

    /** The kind's extra domain terms, empty when the kind adds none. */
    private JSONArray extraOrEmpty(RecordKind k, JsonFieldMap s) {
        JSONArray extra = source.extraDomain(k, s);
        return extra != null ? extra : new JSONArray();
    }

    /** The domain of [filters]: each filter on a field the model has; text fields match in part. */
    public static JSONArray buildDomain(java.util.Map<?, ?> filters, org.json.JSONObject fields) {
        // Keys missing from fields are skipped; for example, {name: "abc", x: 1} with name of type
        // char gives [[name, ilike, abc]].
        JSONArray domain = new JSONArray();
        for (java.util.Map.Entry<?, ?> e : filters.entrySet()) {
            String name = String.valueOf(e.getKey());
            org.json.JSONObject field = fields.optJSONObject(name);
            if (field == null) continue;
            String type = field.optString("type");
            // Any other type, or none, uses exact equality.
            String op = type.equals("char") || type.equals("text") ? "ilike" : "=";
            domain.put(new JSONArray().put(name).put(op).put(e.getValue()));
        }
        return domain;
    }

    /** The records of [options]' models that match [domain], at most [limit] a model. */
    public static List<Object> find(app.capture.model.OdooClient client, JSONArray domain, int limit, app.form.SearchOptions options) {
        // Rows from all models go into one list in getModels order, each a JSONObject read with id
        // and display_name.
        List<Object> found = new java.util.ArrayList<>();
        for (String model : options.getModels()) {
            // limit applies to each model's call, so three models with limit 5 can give up to 15
            // rows.
            JSONArray rows = client.searchRead(model, domain, java.util.Arrays.asList("id", "display_name"), limit, null, null);
            for (int i = 0; i < rows.length(); i++) found.add(rows.optJSONObject(i));
        }
        return found;
    }
}
