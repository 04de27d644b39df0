package b1;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The event store: keeps each event with its destination until it is uploaded. c(section) runs
 * work under the store's lock. Built with its clock, settings and database, c.g() is the time,
 * e.d the age after which events are cleaned up and a() the database.
 */
public final class i_2 implements c_2 {
    private final List<Object[]> events = new ArrayList<>();

    public final Clock c;
    public final Settings e;
    private final l_2 schema;

    public i_2() {
        this(null, null, null);
    }

    public i_2(Clock clock, Settings settings, l_2 schema) {
        this.c = clock;
        this.e = settings;
        this.schema = schema;
    }

    public synchronized Object c(c1.b_2 section) {
        return section.j();
    }

    /** Keeps the event for the destination; returns its id. */
    public synchronized long persist(Object destination, Object event) {
        events.add(new Object[] {destination, event});
        return events.size();
    }

    /** The store's database, opened for writing. */
    public SQLiteDatabase a() {
        return schema.getWritableDatabase();
    }

    /** A clock: g() the time in milliseconds. */
    public interface Clock {
        long g();
    }

    /** The store's settings: d how long an event is kept, in milliseconds. */
    public static final class Settings {
        public final long d;

        public Settings(long maxAgeMillis) {
            this.d = maxAgeMillis;
        }
    }
}
