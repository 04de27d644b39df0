package app.calls;

import app.odoo.sync.CtxRecord;

import app.util.ComparableUtils;

import java.util.Comparator;

/**
 * classId 0 and 1 pass obj2's writeDate first and obj's second. Any other id reads SimInfo slots.
 */
public final class PriorityComparator implements Comparator {
    public final int classId;

    public PriorityComparator(int i) {
        this.classId = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.classId) {
            case 0:
                return ComparableUtils.compareNullable(((CtxRecord) obj2).getWriteDate(), ((CtxRecord) obj).getWriteDate());
            case 1:
                return ComparableUtils.compareNullable(((CtxRecord) obj2).getWriteDate(), ((CtxRecord) obj).getWriteDate());
            default: {
                // SIMs without a slot index sort last
                int slot = ((SimInfo) obj).slotIndex;
                // A negative slot becomes 99 on either side. For example, slots -1 and 0 are
                // compared as 99 and 0.
                Integer slotIndex = slot < 0 ? 99 : slot;
                int slot2 = ((SimInfo) obj2).slotIndex;
                return ComparableUtils.compareNullable(slotIndex, slot2 >= 0 ? slot2 : 99);
            }
        }
    }
}
