/*
 * Orders two kinds of objects, picked by kind, both through ScoreUtil.compareNullable. Kind 0
 * sorts CalendarEvent all-day values in reverse, and any other value sorts PlanTask deadlines.
 */
package app.activity3;

import app.util.ScoreUtil;
import java.util.Comparator;

public final class TaskComparator implements Comparator
{
    public final int kind;
    
    public TaskComparator(final int kind) {
        this.kind = kind;
    }
    
    @Override
    public final int compare(final Object o, final Object o2) {
        // Items must match kind, or the casts throw ClassCastException.
        switch (this.kind) {
            default: {
                return ScoreUtil.compareNullable((Comparable)((PlanTask)o).getDeadline(), (Comparable)((PlanTask)o2).getDeadline());
            }
            case 0: {
                // Reversed operands: descending order
                return ScoreUtil.compareNullable((Comparable)((CalendarEvent)o2).getAllDay(), (Comparable)((CalendarEvent)o).getAllDay());
            }
        }
    }
}
