/*
 * Immutable holder that pairs a label, a count and a Tone style with a no-argument function; the
 * constructor only stores its four arguments.
 */
package app.ui3;

import kotlin.jvm.functions.Function0;

/** An action with label, count, style and handler. */
public final class ActionItem {
    public final Function0<?> action;
    public final String label;
    public final int count;
    public final Tone style;

    public ActionItem(String actionLabel, int count, Tone style, Function0<?> action) {
        this.label = actionLabel;
        this.count = count;
        this.style = style;
        this.action = action;
    }
}
