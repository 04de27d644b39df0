/*
 * Comparator whose mode picks the key: mode 0 compares CatalogEntry configs, and every other mode
 * compares CatalogApp orders, both through ScoreUtil.compareNullable.
 */
package app.menu2;

import app.util.ScoreUtil;

import java.util.Comparator;

public final class SortKeyComparator implements Comparator {
    public final int mode;
    public SortKeyComparator(int mode) {
            this.mode = mode;
        }

        @Override
        public final int compare(Object a, Object b) {
            switch (this.mode) {
                // Both arguments must be CatalogEntry here, else the cast throws
                // ClassCastException.
                case 0: return ScoreUtil.compareNullable(((CatalogEntry) a).getConfig(), ((CatalogEntry)b).getConfig());
                default: return ScoreUtil.compareNullable(((CatalogApp)a).getOrder(), ((CatalogApp)b).getOrder());
            }
        }
}
