/*
 * Tracks a list of DupeMatch entries together with a mode and the id of the selected entry, and
 * keeps the two consistent: a mode other than NEW stays only while its id is in the list. setState
 * chooses and checks the id, addNote puts an entry first and selects it, and getSelected finds the
 * entry by id. Both setters raise the dirty and changed flags.
 */
package app.capture.model;

import java.util.Collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class RecordSelection {
   public DupeMatch selectedItem;
   public int selectedId;
   public CaptureMode2 state;
   public List items;
   public boolean dirty;
   public boolean loaded;
   public boolean changed;

   /**
    * Starts empty in NEW mode, so getSelected returns null until a setter changes the mode.
    */
   public RecordSelection() {
      this.items = kotlin.collections.EmptyList.INSTANCE;
      this.state = CaptureMode2.NEW;
   }

   /**
    * An id of 0 counts as no choice and falls back to the first entry's id, or to 0 on an empty
    * list; NEW always selects 0.
    */
   public final void setState(CaptureMode2 state, int id) {
      this.dirty = true;
      this.changed = true;
      this.state = state;
      int selected;
      if (state != CaptureMode2.NEW) {
         Integer requested;
         if (id == 0) {
            requested = null;
         } else {
            requested = id;
         }

         if (requested != null) {
            selected = requested;
         } else {
            // fall back to the first entry's id
            DupeMatch last = (DupeMatch)kotlin.collections.CollectionsKt.firstOrNull(this.items);
            if (last != null) {
               selected = last.id;
            } else {
               selected = 0;
            }
         }
      } else {
         selected = 0;
      }

      this.selectedId = selected;
      // The chosen id must name an entry, or the mode reverts to NEW with id 0. Example: with ids
      // [5, 7], setState(NOTE, 0) selects 5, while setState(NOTE, 9) ends in NEW with 0.
      if (state != CaptureMode2.NEW) {
         boolean found = false;
         if (!this.items.isEmpty()) {
            Iterator iterator = this.items.iterator();

            while(iterator.hasNext()) {
               DupeMatch entry = (DupeMatch)iterator.next();
               if (entry.id == this.selectedId) {
                  found = true;
                  break;
               }
            }
         }

         if (found) {
            return;
         }

         this.state = CaptureMode2.NEW;
         this.selectedId = 0;
      }

   }

   /**
    * Returns the first entry whose id equals selectedId. It returns null in NEW mode or when no
    * entry matches.
    */
   public final DupeMatch getSelected() {
      if (this.state == CaptureMode2.NEW) {
         return null;
      } else {
         Iterator iterator = this.items.iterator();

         while(true) {
            Object entry;
            if (iterator.hasNext()) {
               entry = iterator.next();
               if (((DupeMatch)entry).id != this.selectedId) {
                  continue;
               }
            } else {
               entry = null;
            }

            return (DupeMatch)entry;
         }
      }
   }

   /**
    * Also stores the item as selectedItem and switches to NOTE. Example: ids [3, 4, 3] plus a new
    * 3 become [new 3, 4].
    */
   public final void addNote(DupeMatch item) {
      int id = item.id;
      this.selectedItem = item;
      List single = Collections.singletonList(item);
      ArrayList others = new ArrayList();

      for (Object entry : this.items) {
         if (((DupeMatch)entry).id != id) {
            others.add(entry);
         }
      }

      // the new note goes first, replacing any entry with the same id
      this.items = kotlin.collections.CollectionsKt.plus(single, others);
      this.dirty = true;
      this.state = CaptureMode2.NOTE;
      this.selectedId = id;
      this.changed = true;
   }

   // The names the duplicate warning (DuplicateCheckPanel) reads.
   public final CaptureMode2 getChoice() {
      return this.state;
   }

   public final int getMatchId() {
      return this.selectedId;
   }

   @SuppressWarnings("unchecked")
   public final List<DupeMatch> getMatches() {
      // The cast is unchecked, so entries are not verified as DupeMatch here.
      return (List<DupeMatch>) this.items;
   }
}
