/*
 * Immutable pair of flags; the no-argument form means collapsed and visible.
 */
package app.ui;

public final class DisplayOptions {
    public final boolean expanded;
    public final boolean visible;
    public DisplayOptions() { this(false, true); }
    public DisplayOptions(boolean expanded, boolean visible) { this.expanded = expanded; this.visible = visible; }
}
