/*
 * Turns task JSON records into PlanTask values and JSON arrays into string lists. parseTask reads
 * each field from the object and falls back to fixed defaults for hours and priority. It replaces
 * tag and user ids with names from the two maps the caller passes in, and ids missing from a map
 * still yield an entry. Relational fields such as project_id and stage_id are read twice, once for
 * the id and once for the label.
 */
package app.activity3;

import app.activity.MathUtils;
import app.activity.TextJsonKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import com.synoria.capture.assist.TextHelpers;
import common.CollectionSizes;
import kotlin.collections.EmptyList;
import common.ListUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskJsonParser
{
    public static final PlanTask parseTask(final JSONObject jsonObject, final Map tagNames, final Map userNames) {
        // First numeric value among the known hour keys, -1.0 when none is present
        final Iterator iterator = ListUtils.listOf(new String[] { "allocated_hours", "planned_hours" }).iterator();
        Double value;
        while (true) {
            final boolean hasNext = iterator.hasNext();
            // Reset on every pass, so running out of keys leaves null. For example,
            // allocated_hours "3" (a string) is skipped and planned_hours 4 gives 4.0, while
            // allocated_hours 0 gives 0.0 and stops the search.
            value = null;
            if (!hasNext) {
                break;
            }
            final Object opt = jsonObject.opt((String)iterator.next());
            if (opt instanceof Number) {
                value = ((Number)opt).doubleValue();
                break;
            }
        }
        double hours;
        if (value != null) {
            hours = value;
        }
        else {
            hours = -1.0;
        }
        // optInt yields 0 when id is missing or not numeric.
        final int id = jsonObject.optInt("id");
        final String name = TextJsonKt.optStringOrEmpty("name", jsonObject);
        final int projectId = TextJsonKt.optFirstInt("project_id", jsonObject);
        final String projectName = TextJsonKt.optPairString("project_id", jsonObject);
        final int stageId = TextJsonKt.optFirstInt("stage_id", jsonObject);
        final String stageName = TextJsonKt.optPairString("stage_id", jsonObject);
        final String deadline = TextJsonKt.optStringOrEmpty("date_deadline", jsonObject);
        final String rawPriority = TextJsonKt.optStringOrEmpty("priority", jsonObject);
        String priority;
        // An empty priority string becomes "0", so PlanTask never receives an empty priority.
        if (rawPriority.length() == 0) {
            priority = "0";
        }
        else {
            priority = rawPriority;
        }
        final String state = TextJsonKt.optStringOrEmpty("state", jsonObject);
        final Iterable tagIds = TextJsonKt.optIntList("tag_ids", jsonObject);
        final ArrayList tags = new ArrayList(CollectionSizes.capacityOf(tagIds, 10));
        for (final Number number : (Iterable<Number>) tagIds) {
            final int intValue = number.intValue();
            // The id is boxed to Integer for the lookup, so the maps must be keyed by Integer;
            // Long keys would never match.
            String tag = (String)tagNames.get(intValue);
            if (tag == null) {
                // An unknown id still adds one entry built from the id and "#", so the list keeps
                // one entry per id, in order.
                tag = TextHelpers.concatIntAndString(intValue, "#");
            }
            tags.add(tag);
        }
        final Iterable userIds = TextJsonKt.optIntList("user_ids", jsonObject);
        final ArrayList users = new ArrayList(CollectionSizes.capacityOf(userIds, 10));
        for (final Number number : (Iterable<Number>) userIds) {
            final int intValue = number.intValue();
            String user = (String)userNames.get(intValue);
            if (user == null) {
                user = TextHelpers.concatIntAndString(intValue, "#");
            }
            users.add(user);
        }
        // subtask_count falls back to 0 through optInt when absent, and hours stays -1.0 when
        // neither hour key held a number.
        return new PlanTask(id, name, projectId, projectName, stageId, stageName, deadline, priority, state, tags, users, TextJsonKt.optPairString("partner_id", jsonObject), TextJsonKt.optPairString("parent_id", jsonObject), TextJsonKt.optStringOrEmpty("description", jsonObject), hours, jsonObject.optInt("subtask_count"));
    }
    
    public static final List toStringList(final JSONArray jsonArray) {
        // A null array gives the shared immutable empty list. Every other call returns a new
        // ArrayList, so only that result can be modified.
        if (jsonArray == null) {
            return EmptyList.INSTANCE;
        }
        final IntRange range = MathUtils.range(0, jsonArray.length());
        final ArrayList list = new ArrayList(CollectionSizes.capacityOf(range, 10));
        final IntIterator iterator = (IntIterator)range.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                return list;
            }
            // optString turns each entry into text, e.g. [1, "a"] gives ["1", "a"].
            list.add(jsonArray.optString(iterator.nextInt()));
        }
    }
}
