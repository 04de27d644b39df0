package app.ui;

/** A labeled action with a description. */
public final class LabeledAction {
    /**
     * All fields are final, so an instance never points elsewhere after construction.
     */
    public final String label;

    public final String description;

    public final o5.a_2 action;

    // The third argument is not stored.
    public LabeledAction(final String label, final String description, final String detail, final o5.a_2 action) {
        this.label = label;
        this.description = description;
        this.action = action;
    }
}
