/*
 * Stateless value: all instances are equal, and both the hash and the text are built only from the
 * constants 15, 20, 30, 120 and 40.
 */
package app.odoo.sync;

import com.synoria.capture.assist.TextHelpers;

public final class RecordLimits {
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof RecordLimits;
    }

    @Override
    public final int hashCode() {
        // Depends on no field, so every instance hashes the same, as equals requires.
        int result = TextHelpers.mixInt(120,
                TextHelpers.mixInt(30,
                        TextHelpers.mixInt(20, Integer.hashCode(15) * 31, 31), 31), 31);
        return Integer.hashCode(40) + result;
    }

    @Override
    public final String toString() {
        return "Limits(perKind=15, partners=20, children=30, activities=120, messages=40)";
    }
}
