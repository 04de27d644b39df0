package b1;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * A reader of a query's rows. b reads the transport contexts (_id, backend_name, priority) into
 * a list of their contexts.
 */
public final class f_2 {
    public static final f_2 b = new f_2();

    private f_2() {
    }

    public Object a(Cursor cursor) {
        List<app.runtime.b_2> contexts = new ArrayList<>();
        while (cursor.moveToNext()) {
            contexts.add(new app.runtime.b_2(cursor.getString(1), s0.Priority.values()[cursor.getInt(2)]));
        }
        return contexts;
    }
}
