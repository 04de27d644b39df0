package b1;

import java.util.ArrayList;
import java.util.List;

/**
 * The event store: keeps each event with its destination until it is uploaded. c(section) runs
 * work under the store's lock.
 */
public final class i_2 implements c_2 {
    private final List<Object[]> events = new ArrayList<>();

    public synchronized Object c(c1.b_2 section) {
        return section.j();
    }

    /** Keeps the event for the destination; returns its id. */
    public synchronized long persist(Object destination, Object event) {
        events.add(new Object[] {destination, event});
        return events.size();
    }
}
