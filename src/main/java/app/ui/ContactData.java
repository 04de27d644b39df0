package app.ui;

import java.util.Set;

/**
 * Holder for one contact. tags keeps the caller's set reference as given, so later changes to that
 * set show through.
 */
public final class ContactData {
    public final String email;
    public final String name;
    public final String phone;
    public final Set tags;

    public ContactData(final String name, final String phone, final String email, final Set tags) {
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.tags = tags;
    }

    /** A ready-made set's hint (TemplateCatalog keeps it in the second slot). */
    public String getSubtitle() {
        return phone;
    }
}
