/*
 * Sorts DraftData items. Mode 0 compares b's updatedAt with a's, so the most recently updated item
 * comes first. Any other mode compares the negated auto flags, so auto items come before manual
 * ones.
 */
package outbox;

import app.util.ComparableUtils;

import java.util.Comparator;

public final class ItemComparator implements Comparator {
    public final int mode;
    public ItemComparator(int mode) { this.mode = mode; }

    @Override public int compare(Object a, Object b) {
        switch (mode) {
            case 0: return ComparableUtils.compareNullable(((DraftData) b).getUpdatedAt(), ((DraftData) a).getUpdatedAt());
            default: return ComparableUtils.compareNullable(!((DraftData) a).getAuto(), !((DraftData) b).getAuto());
        }
    }
}
