/*
 * Gives a set equality by size and membership, and a hash that sums element hashes with null
 * counting as zero, so neither depends on iteration order.
 */
package app.util;

import java.util.Iterator;
import java.util.Set;

public abstract class AbstractSetImpl extends FailureKind implements Set {
   public transient ElementList cachedList;

   @Override
   public final boolean equals(Object object) {
      if (object == this) {
         return true;
      } else {
         if (object instanceof Set) {
            Set set = (Set)object;

            label39: {
               // A ClassCastException or NullPointerException thrown while comparing makes the
               // sets unequal instead of escaping; with equal sizes, one containsAll is enough.
               try {
                  if (this.size() == set.size()) {
                     return this.containsAll(set);
                  }
                  break label39;
               } catch (ClassCastException e) {
               } catch (NullPointerException e) {
                  break label39;
               }

               return false;
            }
         }

         return false;
      }
   }

   @Override
   public final int hashCode() {
      int hash = 0;
      Iterator iterator = this.iterator();

      while(iterator.hasNext()) {
         Object element = iterator.next();
         // The sum wraps on int overflow; for the elements 1 and null the hash is 1 + 0 = 1.
         hash += element != null ? element.hashCode() : 0;
      }

      return hash;
   }
}
