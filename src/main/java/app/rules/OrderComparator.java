/*
 * Single Comparator whose kind picks what is compared: group index, string length, lead due date,
 * finding severity, match score, map entry value, template last-used time or WhenHit confidence.
 * Each case hands both keys to ComparableUtils.compareNullable. Cases that pass b before a sort in
 * descending order.
 */
package app.rules;

import app.menu.IndexedMatch;
import app.util.ComparableUtils;
import kotlin.collections.IndexedValue;

import java.util.Comparator;
import java.util.Map;

// Comparators selected by `kind`; string cases put longer strings first,
// case 7 sorts map entries by their Integer value, descending.
public final class OrderComparator implements Comparator {
  public final int kind;

  public OrderComparator(int kind) {
    this.kind = kind;
  }

  @Override
  public final int compare(Object a, Object b) {
    switch (kind) {
      case 0:
        return ComparableUtils.compareNullable(((IndexedMatch) a).getGroupIndex(), ((IndexedMatch) b).getGroupIndex());
      case 1:
        // Arguments are swapped so longer strings come first, e.g. "abcd" sorts before "ab"; kinds
        // 2, 4 and 9 do the same.
        return ComparableUtils.compareNullable(((String) b).length(), ((String) a).length());
      case 2:
        return ComparableUtils.compareNullable(((String) b).length(), ((String) a).length());
      case 3:
        return ComparableUtils.compareNullable(((DemoLead) a).getDue(), ((DemoLead) b).getDue());
      case 4:
        return ComparableUtils.compareNullable(((String) b).length(), ((String) a).length());
      case 5:
        // Ascending by the severity enum's position, so constants declared first sort first.
        return ComparableUtils.compareNullable(((Finding) a).getSeverity().ordinal(),
            ((Finding) b).getSeverity().ordinal());
      case 6:
        return ComparableUtils.compareNullable(((ScoredMatch) b).getScore(), ((ScoredMatch) a).getScore());
      case 7:
        return ComparableUtils.compareNullable((Integer) ((Map.Entry) b).getValue(),
            (Integer) ((Map.Entry) a).getValue());
      case 8:
        // Elements are IndexedValue-wrapped ReplyTemplates, ordered with the largest lastUsedAt
        // first.
        return ComparableUtils.compareNullable(((ReplyTemplate) ((IndexedValue) b).getValue()).getLastUsedAt(),
            ((ReplyTemplate) ((IndexedValue) a).getValue()).getLastUsedAt());
      case 9:
        return ComparableUtils.compareNullable(((String) b).length(), ((String) a).length());
      // Any kind other than 0 to 9 compares WhenHit confidences, descending.
      default:
        return ComparableUtils.compareNullable(((WhenHit) b).getConfidence(), ((WhenHit) a).getConfidence());
    }
  }
}
