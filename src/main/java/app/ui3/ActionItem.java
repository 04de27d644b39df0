package app.ui3;

import functions.Task;

/** An action with label, count, style and handler. */
public final class ActionItem {
    public final Task action;
    public final String label;
    public final int count;
    public final Tone style;

    /**
     * All fields are fixed once built. count is stored as given, with no range check.
     */
    public ActionItem(String actionLabel, int count, Tone style, Task action) {
        this.label = actionLabel;
        this.count = count;
        this.style = style;
        this.action = action;
    }
}
