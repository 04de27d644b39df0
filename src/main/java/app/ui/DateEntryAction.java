/*
 * Reads the EditText when run and passes its text to the ActivityListBuilder. Mode 0 calls
 * requestDone with false and mode 1 calls it with true. Every other mode turns the text into a
 * LocalDate and asks for a reschedule.
 */
package app.ui;

import android.widget.EditText;

import app.activity3.Activity2;

import java.time.LocalDate;

/** Text entry actions: modes 0 and 1 submit the entered text, other modes parse it as a date. */
public final class DateEntryAction implements o5.a_2 {
    public final int mode;

    public final ActivityListBuilder presenter;

    public final Activity2 event;

    public final EditText input;

    public DateEntryAction(ActivityListBuilder presenter, Activity2 event, EditText input, int mode) {
        this.mode = mode;
        this.presenter = presenter;
        this.event = event;
        this.input = input;
    }

    @Override
    public final Object a() {
        switch (mode) {
            case 0: {
                presenter.requestDone(event, input.getText().toString(), false);
                break;
            }
            case 1: {
                presenter.requestDone(event, input.getText().toString(), true);
                break;
            }
            default: {
                Activity2 ev = event;
                EditText field = input;
                LocalDate date;
                try {
                    // The text is trimmed first, so surrounding spaces are accepted.
                    // LocalDate.parse accepts only the ISO year-month-day form, and any failure is
                    // caught and leaves date null.
                    date = LocalDate.parse(kotlin.text.StringsKt.trim(field.getText().toString()).toString());
                } catch (Throwable e) {
                    date = null;
                }
                if (date == null) {
                    // Bad input is reported through the host title, and nothing is rescheduled.
                    presenter.getEnvironment().getHost().setTitle("Use the date format YYYY-MM-DD.");
                } else {
                    presenter.requestReschedule(ev, date);
                }
                break;
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
