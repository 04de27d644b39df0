/*
 * Reschedules overdue activities on the server. The id-to-date map is grouped into one Step per
 * date and the steps are sorted. Each non-empty step then becomes one write of date_deadline for
 * all of its ids.
 */
package app.activity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.capture.model.OdooClient;
import app.reminder.ActivityComparator;
import common.CollectionUtils;
import kotlin.Pair;
import org.json.JSONArray;
import outbox.DraftUtils;
import schedule.Step;

/**
 * Bulk reschedule of {@code mail.activity} due dates.
 */
public abstract class ActivityScheduler {

    public static int scheduleOverdueActivities(OdooClient client, Map overdue) {
        Map<?, ?> dueDates = overdue;
        Map<LocalDate, List<Integer>> byDate = new LinkedHashMap<>();
        // Groups ids by date in first-seen order: {5→A, 9→B, 7→A} gives A:[5,7], B:[9].
        for (Map.Entry<?, ?> entry : dueDates.entrySet()) {
            LocalDate date = (LocalDate) entry.getValue();
            List<Integer> ids = byDate.get(date);
            if (ids == null) {
                ids = new ArrayList<>();
                byDate.put(date, ids);
            }
            // Each key must be a Number and is narrowed to an int id.
            ids.add(Integer.valueOf(((Number) entry.getKey()).intValue()));
        }
        List<Step> schedule = new ArrayList<>(byDate.size());
        for (Map.Entry<LocalDate, List<Integer>> entry : byDate.entrySet()) {
            schedule.add(new Step(entry.getKey(), entry.getValue()));
        }
        schedule = CollectionUtils.sortedCopy(schedule, new ActivityComparator(13));
        return scheduleActivities(client, schedule);
    }

    public static int scheduleActivities(OdooClient client, List schedule) {
        int movedTotal = 0;
        for (Step step : (List<Step>) schedule) {
            // A step with no ids sends no request and adds nothing to the total.
            if (!step.getIds().isEmpty()) {
                JSONArray ids = new JSONArray(step.getIds());
                Object dateUpdate = DraftUtils.jsonObject(
                        new Pair("date_deadline", step.getDate().toString()));
                // The positional arguments are the id list, followed by an object that maps
                // date_deadline to the date's ISO text.
                JSONArray args = DraftUtils.jsonArray(ids, dateUpdate);

                OdooClient.callKw(client, "mail.activity", "write", args, null, 8);
                // Counted only after the call returns. If a call throws, earlier steps stay
                // written and no total is returned.
                int count = step.getIds().size();
                movedTotal += count;
            }
        }
        return movedTotal;
    }
}
