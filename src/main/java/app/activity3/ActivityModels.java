package app.activity3;

import app.capture.model.ActionType;
import app.capture.model.FieldSpec;
import app.capture.model.FieldType;
import app.capture.model.ModelInfo;
import common.ListUtils;
import java.util.List;

public abstract class ActivityModels
{
    public static final ModelInfo planActivityModel;
    
    static {
        final FieldType m2o = FieldType.M2O;
        // Only date_deadline and user_id pass true as the fourth argument, and only note passes
        // true as the seventh. The trailing ints are kept exactly as given.
        final List listOf = ListUtils.listOf((Object[])new FieldSpec[] { new FieldSpec("activity_type_id", "Activity type", m2o, false, "mail.activity.type", null, false, null, 4072), new FieldSpec("summary", "Summary", FieldType.CHAR, false, null, null, false, null, 2040), new FieldSpec("date_deadline", "Due date", FieldType.DATE, true, null, null, false, null, 4080), new FieldSpec("user_id", "Assigned to", m2o, true, "res.users", null, false, null, 3936), new FieldSpec("note", "Note", FieldType.TEXT, false, null, null, true, null, 3832) });
        final ActionType create = ActionType.CREATE;
        // Targets mail.activity with a CREATE action. "note" and "summary" refer to field names
        // declared in the list above.
        planActivityModel = new ModelInfo("plan_activity", "Activity", create, "mail.activity", "Discuss", "note", "summary", (List<FieldSpec>)listOf, null, null, null, null, false, 112384);
    }
}
