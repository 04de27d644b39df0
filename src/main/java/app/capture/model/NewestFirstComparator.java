/*
 * Orders DupeMatch items by getStrong() in descending order by passing b's value before a's to
 * ComparableUtils.compareNullable.
 */
package app.capture.model;

import app.util.ComparableUtils;

import java.util.Comparator;

public final class NewestFirstComparator implements Comparator {
   @Override
   public final int compare(Object a, Object b) {
      return ComparableUtils.compareNullable(((DupeMatch)b).getStrong(), ((DupeMatch)a).getStrong());
   }
}
