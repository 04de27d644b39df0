/*
 * Holds two unrelated jobs behind one action. The constructor used decides the mode, and both
 * modes share the same Object fields, which a() casts back. Mode 0 shows a single-choice dialog,
 * and the choice goes through ChoiceClickListener. Mode 1 queries Odoo for leads that match an
 * activity domain and appends each one as an ActivityItem to the caller's list. Its result is that
 * change to the list, since a() returns Unit. Errors propagate unchanged to the caller.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;

import app.capture.model.ApiException;
import app.capture.model.OdooClient;
import app.company.CompanyContext;
import app.odoo.sync.DeadlineBucket;
import app.velmelor.ActivityItem;
import app.velmelor.ActivityUtils;
import app.velmelor.DeadlineCalendar;
import app.tasks2.OdooModels;
import com.synoria.capture.assist.TextHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Modes: 0 shows a single-choice dialog, 1 loads leads with activities into the given list.
 */
public final class LeadImportTask implements o5.a_2 {
    public final int mode;

    /**
     * Holds the Context in mode 0 and the OdooModels in mode 1. The other Object fields are shared
     * between the modes in the same way.
     */
    public final Object context;

    public final Object title;

    public final Object items;

    /**
     * The current choice index in mode 0. In mode 1 it is the int passed first to
     * ActivityUtils.buildDomain.
     */
    public final int selected;

    public final Object callback;

    public LeadImportTask(Context context, String title, List items, int selected, o5.l_2 callback) {
        this.mode = 0;
        this.context = context;
        this.title = title;
        this.items = items;
        this.selected = selected;
        this.callback = callback;
    }

    @Override
    public final Object a() {
        try {
            switch (mode) {
                case 0: {
                    Context context = (Context) this.context;
                    String title = (String) this.title;
                    Collection items = (List) this.items;
                    o5.l_2 callback = (o5.l_2) this.callback;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title);
                    // The items are copied into a String array, so each entry must be a String or
                    // toArray throws ArrayStoreException.
                    CharSequence[] charSequences = (CharSequence[]) items.toArray(new String[0]);
                    int selected = this.selected;
                    builder.setSingleChoiceItems(charSequences, selected, new ChoiceClickListener(selected, callback))
                        .setNegativeButton("Cancel", null)
                        .show();
                    return kotlin.Unit.INSTANCE;
                }
                default: {
                    OdooModels models = (OdooModels) this.context;
                    DeadlineCalendar nowDate = (DeadlineCalendar) this.title;
                    OdooClient odoo = (OdooClient) this.items;
                    ArrayList out = (ArrayList) this.callback;
                    String leadModel = models.getLeadModel();
                    // fields comes from queryJson for the lead model and may be null. In that case
                    // the filter below keeps every wanted field.
                    JSONObject fields = ActivityUtils.queryJson(leadModel, odoo);
                    JSONArray activityField = (JSONArray) ActivityUtils.buildDomain(this.selected, nowDate, null, fields).domain;
                    // A null domain leaves nothing to filter the leads by. The task then fails
                    // with an ApiException instead of reading leads without a filter.
                    if (activityField == null) {
                        throw new ApiException("UNSUPPORTED_MODULE", "crm.lead has no activity field", false, null, null, 60);
                    }
                    Iterable wanted = kotlin.collections.CollectionsKt.listOf(new String[]{"name", "partner_name", "contact_name", "stage_id", "company_id"});
                    ArrayList fieldsList2 = new ArrayList();
                    for (Object item : wanted) {
                        String name = (String) item;
                        // Only fields the model reports are requested, so a lead model without
                        // partner_name, for example, is still queried. When fields is null, all
                        // five are requested.
                        if (fields == null || fields.has(name)) {
                            fieldsList2.add(item);
                        }
                    }
                    // Rows are requested with the "id desc" order and the dayScopeJson context.
                    JSONArray rows = odoo.searchRead(leadModel, activityField, fieldsList2, 15, "id desc", CompanyContext.dayScopeJson());
                    int count = rows.length();
                    for (int idx = 0; idx < count; idx++) {
                        JSONObject it = rows.getJSONObject(idx);
                        // Leads go in the upcoming bucket.
                        DeadlineBucket bucket = DeadlineBucket.UPCOMING;
                        int id = it.getInt("id");
                        String name2 = ActivityUtils.optStringOrEmpty("name", it);
                        // A lead with an empty name gets a title built from its id and "#" through
                        // concatIntAndString.
                        if (name2.length() == 0) {
                            name2 = TextHelpers.concatIntAndString(it.getInt("id"), "#");
                        }
                        String title = ActivityUtils.truncate(160, name2);
                        String partner = ActivityUtils.optStringOrEmpty("partner_name", it);
                        // partner_name is used first, and contact_name is the fallback when it is
                        // empty.
                        if (partner.length() == 0) {
                            partner = ActivityUtils.optStringOrEmpty("contact_name", it);
                        }
                        Iterable parts2 = kotlin.collections.CollectionsKt.listOf(new String[]{partner, ActivityUtils.optSecondString("stage_id", it)});
                        ArrayList nonBlank = new ArrayList();
                        for (Object item : parts2) {
                            String part = (String) item;
                            // Empty parts are dropped before joining, so a lead with a stage but
                            // no partner shows only the stage, with no stray separator.
                            // joinToString gets limit -1, so nothing is cut there.
                            if (part.length() > 0) {
                                nonBlank.add(item);
                            }
                        }
                        String subtitle = ActivityUtils.truncate(200, kotlin.collections.CollectionsKt.joinToString(nonBlank, " \u00b7 ", "", "", -1, "...", null));
                        JSONArray companyCol = it.optJSONArray("company_id");
                        // company_id is read as an array whose first entry is the id. A missing or
                        // non-array value gives 0.
                        int cos = companyCol != null ? companyCol.optInt(0) : 0;
                        out.add(new ActivityItem("lead", bucket, "crm.lead", id, title, subtitle, "", cos));
                    }
                    return kotlin.Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Mode 1 constructor. By type, the int goes to selected, the calendar to title, the client to
     * items and the output list to callback, which matches the casts in a().
     */
    public LeadImportTask(OdooModels leadModel, int nowDate, DeadlineCalendar odoo, OdooClient wanted, ArrayList fieldsList2) {
        this.mode = 1;
        this.context = leadModel;
        this.selected = nowDate;
        this.title = odoo;
        this.items = wanted;
        this.callback = fieldsList2;
    }

    // Rethrows checked exceptions (such as JSONException) unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
