package app.calls;

import app.odoo.sync.CtxRecord;

import app.util.x9;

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
                return x9.b(((CtxRecord) obj2).writeDate, ((CtxRecord) obj).writeDate);
            case 1:
                return x9.b(((CtxRecord) obj2).writeDate, ((CtxRecord) obj).writeDate);
            default: {
                // SIMs without a slot index sort last
                int slot = ((SimInfo) obj).slotIndex;
                // A negative slot becomes 99 on either side. For example, slots -1 and 0 reach
                // x9.b as 99 and 0.
                Integer slotIndex = slot < 0 ? 99 : slot;
                int slot2 = ((SimInfo) obj2).slotIndex;
                return x9.b(slotIndex, slot2 >= 0 ? slot2 : 99);
            }
        }
    }
}
