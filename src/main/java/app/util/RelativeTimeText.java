/*
 * Builds short texts for display. One says how long ago an event happened relative to a given now
 * in a given zone, and the other folds TodayData counts into a single line.
 */
package app.util;

import app.activity2.TodayData;
import common.CollectionUtils;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import app.media.UiHelpers;

public abstract class RelativeTimeText {
    public static String formatRelativeTime(long nowMs, long eventMs, ZoneId zone) {
        String pmStr;
        // Whole minutes by truncating division. An event in the future gives a negative count and
        // so reads "just now".
        long minutes = (nowMs - eventMs) / 60000;
        if (minutes < 2) return "just now";
        if (minutes < 60) return UiHelpers.joinLongText(minutes, " min ago");
        // Hours are truncated as well: 150 minutes gives "2 h ago".
        if (minutes < 360) return UiHelpers.joinLongText(minutes / 60, " h ago");
        // Older than ~6h: name the local day and time.
        ZonedDateTime nowZdt = Instant.ofEpochMilli(nowMs).atZone(zone);
        ZonedDateTime eventZdt = Instant.ofEpochMilli(eventMs).atZone(zone);
        // Counts calendar days in the zone, not 24-hour spans: an event at 23:00 seen at 07:00 the
        // next day gives 1.
        int dayDelta = (int) (nowZdt.toLocalDate().toEpochDay() - eventZdt.toLocalDate().toEpochDay());
        LocalTime time = eventZdt.toLocalTime();
        // Uses a 12-hour clock in which hours 0 and 12 both show as 12, so 13:05 becomes 1:05 pm.
        int hour = time.getHour() % 12 == 0 ? 12 : time.getHour() % 12;

        if (time.getHour() < 12) {
            pmStr = "am";
        } else {
            pmStr = "pm";
        }

        String hhmm = String.format("%d:%02d %s", hour, time.getMinute(), pmStr);
        if (dayDelta == 0) return "today" + " " + hhmm;
        if (dayDelta == 1) return "yesterday" + " " + hhmm;
        // From two days back onward, the time of day is left out.
        return UiHelpers.joinIntText(dayDelta, " days ago");
    }

    public static String summarizeActivity(TodayData t) {
        ArrayList parts = new ArrayList<>();
        // Missed, overdue and due-today counts are added in that order, each only when it is
        // positive.
        if (t.missed > 0) parts.add(t.missed == 1 ? "1 missed call" : UiHelpers.joinIntText(t.missed, " missed calls"));
        if (t.overdue > 0) parts.add(t.overdue + " overdue");
        if (t.dueToday > 0) parts.add(t.dueToday + " due today");
        // Leads without a next step appear only when none of the counts above applied. Quiet leads
        // appear only when the list is still empty after that.
        if (parts.isEmpty()) {
            if (t.noActivity > 0) parts.add(t.noActivity == 1 ? "1 lead without a next step" : UiHelpers.joinIntText(t.noActivity, " leads without a next step"));
        }
        if (parts.isEmpty()) {
            if (t.stale > 0) parts.add(t.stale == 1 ? "1 lead gone quiet" : UiHelpers.joinIntText(t.stale, " leads gone quiet"));
        }
        return parts.isEmpty() ? "Nothing needs you right now." : CollectionUtils.join(parts, "  ·  ", null, 62);
    }

}
