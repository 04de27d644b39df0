/*
 * Builds, once at class load, the form description used to create a "mail.activity" record. It has
 * five fields: two pickers over "mail.activity.type" and "res.users", plus a summary, a due date
 * and a note.
 */
package app.activity3;

import app.capture.model.ActionType;
import app.capture.model.FieldSpec;
import app.capture.model.FieldType;
import app.capture.model.ModelInfo;
import common.ListUtils;
import kotlin.collections.CollectionsKt;
import java.util.List;

public abstract class ActivityModels
{
    public static final ModelInfo planActivityModel;
    
    static {
        final FieldType m2o = FieldType.M2O;
        // Only date_deadline and user_id are required, user_id defaults to the signed-in user and
        // only note takes the capture note.
        final List listOf = ListUtils.listOf((Object[])new FieldSpec[] { new FieldSpec("activity_type_id", "Activity type", m2o, false, "mail.activity.type", CollectionsKt.emptyList(), false, false, false, null, null), new FieldSpec("summary", "Summary", FieldType.CHAR, false, null, CollectionsKt.emptyList(), false, false, false, null, null), new FieldSpec("date_deadline", "Due date", FieldType.DATE, true, null, CollectionsKt.emptyList(), false, false, false, null, null), new FieldSpec("user_id", "Assigned to", m2o, true, "res.users", CollectionsKt.emptyList(), false, true, false, null, null), new FieldSpec("note", "Note", FieldType.TEXT, false, null, CollectionsKt.emptyList(), false, false, true, null, null) });
        final ActionType create = ActionType.CREATE;
        // Besides the field list, four empty lists and a false flag are passed. "note" and
        // "summary" here name fields declared above, so renaming either field needs the matching
        // string changed too.
        planActivityModel = new ModelInfo("plan_activity", "Activity", create, "mail.activity", "Discuss", "note", "summary", (List<FieldSpec>)listOf, CollectionsKt.emptyList(), CollectionsKt.emptyList(), CollectionsKt.emptyList(), CollectionsKt.emptyList(), false);
    }
}
