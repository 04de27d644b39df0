/*
 * Fetches comment messages on the linked records, in two modes. Mode 0 posts one batch on
 * mail.message filtered to comments on the links' model and res_id, reading body, model and
 * res_id, at most 40, newest id first. Any other mode runs a mode-0 copy through fetchOrNull and
 * returns the result tagged "msgs".
 */
package app.odoo.sync;

import app.util.JsonArrayUtil;
import common.ListUtils;
import kotlin.Pair;
import task.Task;
import outbox.DraftUtils;

import java.util.LinkedHashMap;

import org.json.JSONArray;

public final class MessageQuery implements Task {
    public final int mode;

    public final RecordSearcher source;
    public final LinkedHashMap links;

    public MessageQuery(RecordSearcher source_, LinkedHashMap links_, int arg) {
        mode = arg;
        source = source_;
        links = links_;
    }

    @Override
    public final Object run() {
        switch (mode) {
            case 0: {
                OdooRecordGateway gateway = source.session;
                // Wrapped twice so the term is one entry of a domain list that concatArrays can
                // join with the link clause.
                JSONArray comments = DraftUtils.jsonArray(DraftUtils.jsonArray("message_type", "=", "comment"));
                JSONArray links_ = JsonArrayUtil.buildInClause("model", "res_id", links);
                try {
                return gateway.postBatch("mail.message", JsonArrayUtil.concatArrays(comments, links_),
                        ListUtils.asList(new String[]{"body", "model", "res_id"}),
                        40, "id desc");
                } catch (org.json.JSONException e) { throw new RuntimeException(e); }
            }
            default: {
                return new Pair("msgs", source.fetchOrNull(new MessageQuery(source, links, 0)));
            }
        }
    }
}
