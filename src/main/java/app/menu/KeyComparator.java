/*
 * Comparator whose sortOrder picks one of five orderings, each over its own element type and each
 * going through ComparableUtils.compareNullable.
 */
package app.menu;

import app.util.ComparableUtils;

import kotlin.Pair;

import java.util.Comparator;

public final class KeyComparator implements Comparator {

    public final int sortOrder;

    public KeyComparator(int i) {
        this.sortOrder = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // 0 sorts AppEntry by sortKey ascending, 2 newest entry first, 3 highest count first,
        // and any other value highest score first; in modes 2 and onward the arguments are
        // swapped to get descending order. Elements must match the chosen mode's type or the cast
        // throws.
        switch (sortOrder) {
            case 0:
                return ComparableUtils.compareNullable(((AppEntry) obj).sortKey, ((AppEntry) obj2).sortKey);
            case 1:
                // Entries matching the current id sort first.
                Pair pair2 = (Pair) obj;
                int iIntValue2 = ((Number) pair2.getSecond()).intValue();
                int iIntValue3 = MenuState.currentId;
                Pair pair22 = (Pair) obj2;
                // Each pair maps to 0 on a match and 1 otherwise. Example: with currentId 7,
                // second values 7 and 3 give 0 against 1, so the first pair sorts earlier.
                // MenuState.currentId is re-read on every call.
                return ComparableUtils.compareNullable(Integer.valueOf(iIntValue2 == iIntValue3 ? 0 : 1), Integer.valueOf(((Number) pair22.getSecond()).intValue() == MenuState.currentId ? 0 : 1));
            case 2:
                CaptureSuggestion captureSuggestion = (CaptureSuggestion) obj;
                CaptureSuggestion captureSuggestion2 = (CaptureSuggestion) obj2;
                return ComparableUtils.compareNullable(captureSuggestion2.getEntryId(), captureSuggestion.getEntryId());
            case 3:
                CountedItem countedItem = (CountedItem) obj;
                CountedItem countedItem2 = (CountedItem) obj2;
                return ComparableUtils.compareNullable(Integer.valueOf(countedItem2.count), Integer.valueOf(countedItem.count));
            default:
                IndexedMatch indexedMatch = (IndexedMatch) obj;
                IndexedMatch indexedMatch2 = (IndexedMatch) obj2;
                return ComparableUtils.compareNullable(Integer.valueOf(indexedMatch2.getScore()), Integer.valueOf(indexedMatch.getScore()));
        }
    }
}
