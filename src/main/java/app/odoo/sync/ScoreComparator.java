package app.odoo.sync;

import app.util.ComparableUtils;

import java.util.Comparator;

/** Orders records by their open value, highest first. */
public final class ScoreComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        // Arguments are swapped to sort descending. Null handling is left to compareNullable.
        return ComparableUtils.compareNullable(((CtxRecord) b).getOpen(), ((CtxRecord) a).getOpen());
    }
}
