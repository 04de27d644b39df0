/*
 * Forwards edited text to a callback. classId 0 parses a time of day into minutes since midnight
 * and passes it only when valid. Every other classId passes the raw text, with null turned into
 * "". The before and on hooks do nothing.
 */
package app.calls;

import android.text.Editable;
import android.text.TextWatcher;

public final class TimeInputWatcher implements TextWatcher {
    public final int classId;
    /**
     * Receives the parsed minutes as an Integer for classId 0 and the raw String for every other
     * id.
     */
    public final o5.l_2 callback;

    private final void beforeTimeChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onTimeChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void beforeValueChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onValueChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void beforeInputChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onInputChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void beforeEntryChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onEntryChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    public TimeInputWatcher(int i, o5.l_2 callback) {
        this.classId = i;
        this.callback = callback;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String text;
        switch (this.classId) {
            case 0: {
                // Stays null unless the text matches and passes the range check, and null means
                // the callback is not called.
                Integer minutes = null;
                if (editable == null) {
                    text = null;
                } else {
                    text = editable.toString();
                }
                if (text == null) {
                    text = "";
                }
                // accepts "H:MM", "HH:MM" or the same with a dot
                kotlin.text.MatchResult match = new kotlin.text.Regex("^\\s*(\\d{1,2})[:.](\\d{2})\\s*$").find(text, 0);
                if (match != null) {
                    // Each group has at most two digits, and \d in a JVM regex matches only ASCII
                    // digits, so parseInt cannot fail or overflow here.
                    int hours = Integer.parseInt(match.getGroupValues().get(1));
                    int mins = Integer.parseInt(match.getGroupValues().get(2));
                    // For example, "9:05" gives 9*60+5 = 545 and " 23.59 " gives 1439. "24:00" and
                    // "9:60" fail this check and "9:5" fails the pattern, so none of them reaches
                    // the callback.
                    if (hours >= 0 && hours < 24 && mins >= 0 && mins < 60) {
                        minutes = hours * 60 + mins;
                    }
                }
                if (minutes != null) {
                    this.callback.e(minutes);
                }
                return;
            }
            case 1: {
                o5.l_2 function1 = this.callback;
                if (editable == null) {
                    text = null;
                } else {
                    text = editable.toString();
                }
                if (text == null) {
                    text = "";
                }
                // Cases 1, 2 and the default behave alike: any text, including "" after the field
                // is cleared, is passed on unchecked.
                function1.e(text);
                return;
            }
            case 2: {
                o5.l_2 function12 = this.callback;
                if (editable == null) {
                    text = null;
                } else {
                    text = editable.toString();
                }
                if (text == null) {
                    text = "";
                }
                function12.e(text);
                return;
            }
            default: {
                o5.l_2 function13 = this.callback;
                if (editable == null) {
                    text = null;
                } else {
                    text = editable.toString();
                }
                if (text == null) {
                    text = "";
                }
                function13.e(text);
                return;
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Neither the before hook nor the on hook acts for any classId.
        int kind = this.classId;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        int kind = this.classId;
    }
}
