/*
 * Lookup table with one slot per DueStatus value. Slots 0, 1 and 2 are set to 1, 2 and 3, and any
 * further slots keep the default 0. Each write sits in its own try that ignores NoSuchFieldError.
 */
package app.ui3;

/** Switch-case numbers for {@link DueStatus} ordinals. */
public abstract class StatusSwitchMap {
    public static final int[] $SwitchMap$app$ui3$DueStatus;

    static {
        int[] mapping = new int[DueStatus.values().length];
        try {
            DueStatus status = DueStatus.Overdue;
            mapping[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            DueStatus status = DueStatus.Overdue;
            mapping[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            DueStatus status = DueStatus.Overdue;
            mapping[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$ui3$DueStatus = mapping;
    }
}
