/*
 * Immutable snapshot of six boolean capture flags, with value equality, a hash and a readable
 * string over all of them.
 */
package app.odoo.sync;

import com.synoria.capture.assist.TextHelpers;

public final class CaptureHealth {
    public final boolean assistantOurs;
    public final boolean assistantOther;
    public final boolean a11yOn;
    public final boolean contactsGranted;
    public final boolean contactsAvailable;
    public final boolean manualEntry;

    public CaptureHealth(boolean assistantOurs, boolean assistantOther, boolean a11yOn,
                         boolean contactsGranted, boolean contactsAvailable, boolean manualEntry) {
        this.assistantOurs = assistantOurs;
        this.assistantOther = assistantOther;
        this.a11yOn = a11yOn;
        this.contactsGranted = contactsGranted;
        this.contactsAvailable = contactsAvailable;
        this.manualEntry = manualEntry;
    }

    /**
     * Two instances are equal only when all six flags match; the class is final, so no subclass
     * can break symmetry.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CaptureHealth)) {
            return false;
        }
        CaptureHealth other = (CaptureHealth) o;
        return assistantOurs == other.assistantOurs && assistantOther == other.assistantOther
                && a11yOn == other.a11yOn && contactsGranted == other.contactsGranted
                && contactsAvailable == other.contactsAvailable && manualEntry == other.manualEntry;
    }

    @Override
    public final int hashCode() {
        // Starts from assistantOurs's hash times 31, chains mixBoolean with factor 31 over the
        // next four flags in field order, then adds manualEntry's hash; it reads the same six
        // fields as equals, so equal instances hash alike.
        int result = TextHelpers.mixBoolean(TextHelpers.mixBoolean(TextHelpers.mixBoolean(TextHelpers.mixBoolean(
                Boolean.hashCode(assistantOurs) * 31, 31, assistantOther), 31, a11yOn), 31, contactsGranted),
                31, contactsAvailable);
        return Boolean.hashCode(manualEntry) + result;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("CaptureHealth(assistantOurs=");
        builder.append(assistantOurs);
        builder.append(", assistantOther=");
        builder.append(assistantOther);
        builder.append(", a11yOn=");
        // appendFields receives a11yOn, the contactsGranted label, its value and the
        // contactsAvailable label; the next line carries on with that value, so the output follows
        // field order.
        TextHelpers.appendFields(builder, a11yOn, ", contactsGranted=", contactsGranted, ", contactsAvailable=");
        return builder.append(contactsAvailable).append(", manualEntry=").append(manualEntry).append(")").toString();
    }
}
