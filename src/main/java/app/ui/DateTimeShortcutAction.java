/*
 * Fills a DateTimeField2's date or time input from a numbered shortcut when invoked. Kind 0 sets
 * today's date and kind 1 tomorrow's. Kinds 2 and 3 set fixed morning and afternoon times, and any
 * other value, negative included, sets the evening time.
 */
package app.ui;

import outbox.DraftUtils;

import java.time.LocalDate;

public final class DateTimeShortcutAction implements o5.a_2 {
    public final int kind;// shortcut index
    public final DateTimeField2 owner;
    public DateTimeShortcutAction(DateTimeField2 o, int k) { this.owner = o; this.kind = k; }
    @Override public final Object a() {
        DateTimeField2 field = owner;
        // Resolve each shortcut at tap time from the current clock.
        switch (kind) {
            case 0: {
                        // In every case, markTouched runs before the text changes.
                        field.markTouched();
                        // LocalDate.now() reads the system default time zone, and the date is
                        // written in DraftUtils.DATE_FORMAT so it matches the other date text.
                        field.getDateInput().setText(LocalDate.now().format(DraftUtils.DATE_FORMAT));
                        break;
                    }
            case 1: {
                        field.markTouched();
                        // plusDays rolls over month and year ends correctly.
                        field.getDateInput().setText(LocalDate.now().plusDays(1L).format(DraftUtils.DATE_FORMAT));
                        break;
                    }
            case 2:
                        field.markTouched();
                        field.getTimeInput().setText("10:00");
                        break;
            case 3:
                        field.markTouched();
                        field.getTimeInput().setText("14:00");
                        break;
            default:
                        field.markTouched();
                        field.getTimeInput().setText("18:00");
                        break;
        }
        return kotlin.Unit.INSTANCE;
    }
  }
