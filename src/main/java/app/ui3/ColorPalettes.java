/*
 * Builds four palettes once during class initialization and provides firstLetter for initials. Two
 * lists of six longs become int colours. Each primary colour is blended with -1 at weight 0.22 and
 * paired with one fixed int. Each secondary colour is blended with -16777216 at the same weight
 * and paired with another fixed int. The pair lists are built from the converted colour lists, so
 * they keep the same order and length.
 */
package app.ui3;

import app.color.ColorUtils;
import common.CollectionSizes;
import common.ListUtils;
import kotlin.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Colour palettes and an initial-letter helper. */
public abstract class ColorPalettes {

    public static final ArrayList PRIMARY_COLORS;
    public static final ArrayList SECONDARY_COLORS;
    public static final ArrayList<Pair<Integer, Integer>> PRIMARY_PAIRS;
    public static final ArrayList<Pair<Integer, Integer>> SECONDARY_PAIRS;

    static {
        // The (int) cast keeps only the low 32 bits of each long, so values above
        // Integer.MAX_VALUE become negative ints.
        Iterable primaryValues = ListUtils.listOf(4278221567L, 4283979478L, 4281648985L, 4288840798L, 4294939904L, 4289680094L);
        ArrayList arrayList = new ArrayList(CollectionSizes.sizeOrDefault(primaryValues, 10));
        Iterator it = primaryValues.iterator();
        while (it.hasNext()) {
            arrayList.add(Integer.valueOf((int) ((Number) it.next()).longValue()));
        }
        PRIMARY_COLORS = arrayList;
        Iterable secondaryValues = ListUtils.listOf(4278879487L, 4284374246L, 4281389400L, 4289498728L, 4294942474L, 4290730738L);
        ArrayList arrayList2 = new ArrayList(CollectionSizes.sizeOrDefault(secondaryValues, 10));
        Iterator it2 = secondaryValues.iterator();
        while (it2.hasNext()) {
            arrayList2.add(Integer.valueOf((int) ((Number) it2.next()).longValue()));
        }
        SECONDARY_COLORS = arrayList2;
        Iterable iterable = PRIMARY_COLORS;
        ArrayList arrayList3 = new ArrayList(CollectionSizes.sizeOrDefault(iterable, 10));
        Iterator it3 = iterable.iterator();
        while (it3.hasNext()) {
            int intValue = ((Number) it3.next()).intValue();
            ThemeColors themeColors = ThemeColors.DEFAULT;
            // The second value of every pair is the same constant. Only the first value differs,
            // taken from the blended colour at the same index.
            arrayList3.add(new Pair(Integer.valueOf(ColorUtils.blend(intValue, -1, 0.22f)), -14935010));
        }
        PRIMARY_PAIRS = arrayList3;
        Iterable iterable2 = SECONDARY_COLORS;
        ArrayList arrayList4 = new ArrayList(CollectionSizes.sizeOrDefault(iterable2, 10));
        Iterator it4 = iterable2.iterator();
        while (it4.hasNext()) {
            int intValue2 = ((Number) it4.next()).intValue();
            ThemeColors themeColors2 = ThemeColors.DEFAULT;
            arrayList4.add(new Pair(Integer.valueOf(ColorUtils.blend(intValue2, -16777216, 0.22f)), -657929));
        }
        SECONDARY_PAIRS = arrayList4;
    }

    /**
     * Returns the first letter or digit, upper-cased, as a one-character string. For example, "
     * asha" gives "A" and "#42" gives "4". Checks are per char, so characters outside the Basic
     * Multilingual Plane are skipped: their surrogate halves are not letters or digits on their
     * own. A null argument fails on length().
     */
    public static final String firstLetter(String str) {
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            if (Character.isLetterOrDigit(charAt)) {
                return String.valueOf(Character.toUpperCase(charAt));
            }
        }
        // Reached for an empty string or one with no letter or digit, such as "--".
        throw new NoSuchElementException("Char sequence contains no character matching the predicate.");
    }
}
