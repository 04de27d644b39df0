/*
 * Handles a click in a list dialog whose options are pairs: the clicked position indexes the list,
 * and the pair's first element is a day count. It then launches an AnalysisResult coroutine with
 * the activity, navigator, start string, request code, shifted date and original date.
 */
package app.action;

import android.app.Activity;
import android.content.DialogInterface;

import app.ui.Navigator;

import java.time.LocalDate;
import java.util.List;

// Moves the date by the day count of the chosen option and starts the update in the navigator's scope.
public final class DateChoiceListener implements DialogInterface.OnClickListener {
    public final LocalDate title;
    public final List visibility;
    public final Navigator options;
    public final Activity activity;
    public final String startDate;
    public final int requestCode;

    public DateChoiceListener(LocalDate localDate, List list, Navigator navigator, Activity activity, String str, int i) {
        this.title = localDate;
        this.visibility = list;
        this.options = navigator;
        this.activity = activity;
        this.startDate = str;
        this.requestCode = i;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        // The count is narrowed to int and then widened to long. For example, a pair (7, label) at
        // the clicked position gives 7 days, and a negative count moves the date back.
        long days = ((Number) ((kotlin.Pair) this.visibility.get(n)).getFirst()).intValue();
        LocalDate localDate = this.title.plusDays(days);
        // The launch uses an empty context and default start, so onClick returns without waiting
        // for the work.
        kotlinx.coroutines.BuildersKt.launch(this.options.getScope(), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new AnalysisResult(this.activity, this.options, this.startDate, this.requestCode, localDate, this.title, null));
    }
}
