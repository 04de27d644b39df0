/*
 * Asks the user to confirm moving overdue activities to new due dates, then hands the move to a
 * DialogClickListener. It finds the latest date in the schedule and builds a summary for one day
 * or for several. Nothing changes until Move is pressed.
 */
package app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;

import app.action.RefreshAction;
import app.calls.DialogClickListener;
import app.ui.Navigator;
import common.CollectionUtils;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import schedule.Step;

/** UI prompts and dialogs for overdue-move confirmation. */
public abstract class ActivityMoveDialog {

    public static void showMoveOverdueDialog(Navigator navigator,
            LinearLayout results, Map overdue, List schedule,
            LocalDate today, RefreshAction refresh) {
        Map cookies = overdue;
        Context ctx = navigator.getContext();
        // A dialog needs an Activity context. From any other context only the navigator's title is
        // set, and no dialog is shown.
        if (!(ctx instanceof Activity)) {
            navigator.setTitle("Open the app to do this.");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                .setTitle("Move " + cookies.size() + " overdue activities?");
        int total = cookies.size();
        Iterator iter = schedule.iterator();
        // An empty schedule throws here, before any dialog is built.
        if (!iter.hasNext()) {
            throw new NoSuchElementException();
        }
        LocalDate latest = ((Step) iter.next()).getDate();
        while (iter.hasNext()) {
            LocalDate candidate = ((Step) iter.next()).getDate();
            // Keeps the larger date. For steps on days 3, 7 and 5, latest ends as day 7.
            if (((Comparable) latest).compareTo(candidate) < 0) {
                latest = candidate;
            }
        }
        String body;
        if (schedule.size() == 1) {
            Step first = (Step) schedule.get(0);
            body = total + " activities will get the due date " + first.getDate()
                    + ". Nothing is deleted or marked done. You can undo it.";
        } else {
            // The range starts at the first listed step's date and ends at the latest date found
            // by the scan above.
            Step oldest = (Step) CollectionUtils.first(schedule);
            body = total + " activities will be spread over " + schedule.size()
                    + " days (" + oldest.getDate() + " to " + latest
                    + "). Nothing is deleted or marked done. You can undo it.";
        }
        // Cancel has no listener, so it only closes the dialog.
        builder.setMessage(body)
                .setPositiveButton("Move", new DialogClickListener(
                        navigator, results, overdue, schedule, refresh))
                .setNegativeButton("Cancel", null)
                .show();
    }
}
