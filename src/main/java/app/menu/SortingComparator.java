/*
 * Comparator that applies a delegate and breaks ties with a context object only when the delegate
 * returns 0. sortOrder fixes the delegate's type, the context's type and the tie rule used for
 * them.
 */
package app.menu;

import app.activity3.CalendarEvent;
import app.activity3.TaskComparator;
import app.velmelor.DeadlineCalendar;
import app.overlay2.ActionId;
import app.util.ComparableUtils;

import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;

public final class SortingComparator implements Comparator {

    public final int sortOrder;
    public final Object context;
    public final Comparator delegate;

    public SortingComparator(Comparator comparator, Object obj, int i) {
        this.sortOrder = i;
        this.delegate = comparator;
        this.context = obj;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        int i;
        // Each mode casts delegate, context and elements to its own types, so a mismatched
        // combination throws ClassCastException.
        switch (sortOrder) {
            case 0:
                List list = (List) this.context;
                int iCompare = ((KeyComparator) this.delegate).compare(obj, obj2);
                if (iCompare == 0) {
                    // Ties fall back to the group's position in the list; unknown groups go last.
                    CountedItem countedItem = (CountedItem) obj;
                    // Example: group list [A, B]; tied items in B and C compare 1 against 999, so
                    // the B item sorts first.
                    int occurrence = list.indexOf(countedItem.item.getCategoryOrder());
                    if (occurrence < 0) {
                        // 999 puts groups missing from the list after every listed group, as long
                        // as the list has fewer than 999 entries.
                        occurrence = 999;
                    }
                    CountedItem countedItem2 = (CountedItem) obj2;
                    int iIndexOf = list.indexOf(countedItem2.item.getCategoryOrder());
                    iCompare = ComparableUtils.compareNullable(occurrence, iIndexOf >= 0 ? iIndexOf : 999);
                }
                return iCompare;
            case 1:
                DeadlineCalendar deadlineCalendar = (DeadlineCalendar) this.context;
                int iCompare2 = ((TaskComparator) this.delegate).compare(obj, obj2);
                if (iCompare2 == 0) {
                    CalendarEvent calendarEvent = (CalendarEvent) obj;
                    LocalDateTime localDateTime = calendarEvent.startLocal(deadlineCalendar);
                    if (localDateTime == null) {
                        // Events with no start time use LocalDateTime.MAX, so among ties they come
                        // after every event that has one.
                        localDateTime = LocalDateTime.MAX;
                    }
                    CalendarEvent calendarEvent2 = (CalendarEvent) obj2;
                    LocalDateTime localDateTime2 = calendarEvent2.startLocal(deadlineCalendar);
                    return ComparableUtils.compareNullable(localDateTime, localDateTime2 == null ? LocalDateTime.MAX : localDateTime2);
                }
                return iCompare2;
            default:
                List list2 = (List) this.context;
                int iCompare3 = ((ChainedComparator) this.delegate).compare(obj, obj2);
                if (iCompare3 != 0) {
                    i = iCompare3;
                } else {
                    ActionId actionId = (ActionId) obj;
                    int occurrence2 = list2.indexOf(actionId);
                    ActionId actionId2 = (ActionId) obj2;
                    // Ties follow positions in list2. An absent action has index -1, so it sorts
                    // before every listed one.
                    i = ComparableUtils.compareNullable(Integer.valueOf(occurrence2), Integer.valueOf(list2.indexOf(actionId2)));
                }
                return i;
        }
    }
}
