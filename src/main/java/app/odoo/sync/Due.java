/*
 * Immutable due value made of an instant, a dateOnly flag and a local date, compared and hashed on
 * all three.
 */
package app.odoo.sync;

import com.synoria.capture.assist.TextHelpers;

import java.time.Instant;
import java.time.LocalDate;

public final class Due {
    public final Instant instant;
    public final boolean dateOnly;
    public final LocalDate localDate;

    public Due(Instant instant, boolean dateOnly, LocalDate localDate) {
        this.instant = instant;
        this.dateOnly = dateOnly;
        this.localDate = localDate;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Due)) {
            return false;
        }
        Due other = (Due) o;
        // equals and hashCode call methods on instant and localDate directly, so both must be
        // non-null.
        return instant.equals(other.instant) && dateOnly == other.dateOnly && localDate.equals(other.localDate);
    }

    @Override
    public final int hashCode() {
        // Uses the same three fields as equals, in field order, with factor 31.
        int result = TextHelpers.mixBoolean(instant.hashCode() * 31, 31, dateOnly);
        return localDate.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Due(instant=" + instant + ", dateOnly=" + dateOnly + ", localDate=" + localDate + ")";
    }
}
