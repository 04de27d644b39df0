/*
 * Immutable quick-pick for planning an activity, with every value fixed at construction.
 */
package app.activity3;

public final class ActivityPreset {
    public final String activityType;
    public final int dueInDays;
    public final String icon;
    public final String summary;
    public final String title;

    /**
     * Takes title, days, summary, icon, then type, an order unlike the field list, so check
     * positional calls.
     */
    public ActivityPreset(String title, int dueInDays, String summary, String icon, String activityType) {
        this.title = title;
        this.summary = summary;
        this.dueInDays = dueInDays;
        this.icon = icon;
        this.activityType = activityType;
    }
}
