package b1;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.events.NextCallTime;
import app.runtime.b_2;
import persistence.StoredEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The event store: keeps each event with its destination until it is uploaded. c(section) runs
 * work under the store's lock. Built with its clock, settings and database, c.g() is the time,
 * e.d the age after which events are cleaned up and a() the database.
 */
public final class i_2 implements c_2, queue.TaskQueue, executor.QueueExecutor {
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

    /** Built as the transport builds it: the events are timed by the wall clock; the uptime clock is not read. */
    public i_2(Clock wallClock, Clock uptimeClock, Settings settings, l_2 schema) {
        this(wallClock, settings, schema);
    }

    /** Reads the cursor's rows with [reader] and closes the cursor. */
    public static Object f(Cursor cursor, f_2 reader) {
        try {
            return reader.a(cursor);
        } finally {
            cursor.close();
        }
    }

    public synchronized Object c(c1.b_2 section) {
        return section.j();
    }

    /** The guard's name for c(section). */
    @Override
    public Object execute(Object section) {
        return c((c1.b_2) section);
    }

    /** Keeps the event for the destination; returns its id. */
    public synchronized long persist(Object destination, Object event) {
        events.add(new Object[] {destination, event});
        return events.size();
    }

    /** Runs [function] over the database in one transaction; a throw rolls it back. */
    public Object runInTransaction(persistence.TransactionFunction function) {
        SQLiteDatabase database = a();
        database.beginTransaction();
        try {
            Object result = function.apply(database);
            database.setTransactionSuccessful();
            return result;
        } finally {
            database.endTransaction();
        }
    }

    /** Runs [function] over [cursor] and closes it. */
    public static Object readCursor(Cursor cursor, persistence.TransactionFunction function) {
        try {
            return function.apply(cursor);
        } finally {
            cursor.close();
        }
    }

    /** The store's database, opened for writing. */
    public SQLiteDatabase a() {
        return schema.getWritableDatabase();
    }

    /** The stored events' ids as an SQL list, e.g. "(1, 2, 3)". */
    public static String toInClause(Iterable<?> events) {
        StringBuilder ids = new StringBuilder("(");
        for (Object event : events) {
            if (ids.length() > 1) {
                ids.append(", ");
            }
            ids.append(((StoredEvent) event).id);
        }
        return ids.append(')').toString();
    }

    /** The row id of the destination in transport_contexts; null when it has none. */
    public static Long findContextId(SQLiteDatabase database, b_2 context) {
        Cursor cursor = database.rawQuery("SELECT _id FROM transport_contexts WHERE backend_name = ? AND priority = ?",
                new String[] {context.a, String.valueOf(context.c.ordinal())});
        try {
            return cursor.moveToNext() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Keeps when the destination's backend may next be called. */
    public void recordNextCallTime(NextCallTime nextCallTime) {
        SQLiteDatabase database = a();
        ContentValues values = new ContentValues();
        values.put("next_request_ms", nextCallTime.timeMillis);
        String[] where = {nextCallTime.context.a, String.valueOf(nextCallTime.context.c.ordinal())};
        if (database.update("transport_contexts", values, "backend_name = ? AND priority = ?", where) < 1) {
            values.put("backend_name", nextCallTime.context.a);
            values.put("priority", nextCallTime.context.c.ordinal());
            database.insert("transport_contexts", null, values);
        }
    }

    /** A clock: g() the time in milliseconds. */
    public interface Clock {
        long g();
    }

    /** The store's settings: d how long an event is kept, in milliseconds. */
    public static final class Settings {
        public final long d;
        /** How many events one load reads at most. */
        public final int loadBatchSize = 200;

        public Settings(long maxAgeMillis) {
            this.d = maxAgeMillis;
        }
    }
}
