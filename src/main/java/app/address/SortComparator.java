/*
 * Packs several orderings into one Comparator, with the case chosen by the constructor's kind. It
 * compares strings, Pair values, TextLine objects or TextBlock objects through
 * ComparableUtils.compareNullable.
 */
package app.address;

import app.util.ComparableUtils;

// Selects one of several orderings by kind
public final class SortComparator implements java.util.Comparator {
    /**
     * Values 0 to 5 pick a case; any other value, including a negative one, falls to the TextBlock
     * case.
     */
    public final int kind;
    public SortComparator(int i){
        this.kind = i;
    }
    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:

                // obj2 is passed first, the reverse of the kind-5 argument order, so this orders
                // by string length in the opposite direction; kind 1 repeats it exactly.
                return ComparableUtils.compareNullable(((String) obj2).length(), ((String) obj).length());
            case 1:

                return ComparableUtils.compareNullable(((String) obj2).length(), ((String) obj).length());
            case 2:

                return ComparableUtils.compareNullable((Integer) ((kotlin.Pair)
                        obj2).getSecond(), (Integer) ((kotlin.Pair) obj).getSecond());
            case 3:

                return ComparableUtils.compareNullable(((TextLine) obj2).text.length(),
                        ((TextLine) obj).text.length());
            case 4:

                // Compares vertical centres, computed as topY plus half the height with integer
                // division. For example, topY 10 and h 5 give 12.
                Integer num = ((TextLine) obj).topY + (((TextLine) obj).h / 2);
                int i = ((TextLine) obj2).topY;
                return ComparableUtils.compareNullable(num, Integer.valueOf(i + (((TextLine)
                        obj2).h / 2)));
            case 5:

                return ComparableUtils.compareNullable(((TextLine) obj).leftX,
                        ((TextLine) obj2).leftX);
            default:

                // Compares TextBlock.top with the arguments swapped, the same reversal used by
                // kinds 0 to 3.
                return ComparableUtils.compareNullable(((TextBlock) obj2).top,
                        ((TextBlock) obj).top);
        }
    }
}
