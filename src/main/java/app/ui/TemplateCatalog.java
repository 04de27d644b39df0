/*
 * Holds three fixed contact templates, for sales leads, support tickets and recruitment
 * applicants. Each template has a title, a hint, a record kind and the set of field names it
 * needs.
 */
package app.ui;

import java.util.List;

public abstract class TemplateCatalog {
    /**
     * listOf and setOf give read-only views, so callers cannot add or remove templates or required
     * fields through this list.
     */
    public static final List templates = kotlin.collections.CollectionsKt.listOf(new ContactData[] {
            new ContactData("Sales", "A lead needs a name and a phone", "lead",
                    kotlin.collections.SetsKt.setOf(new String[] { "contact_name", "phone" })),
            new ContactData("Support", "A ticket needs a customer and a subject", "ticket",
                    kotlin.collections.SetsKt.setOf(new String[] { "partner_id", "name" })),
            new ContactData("Recruitment", "An applicant needs a name and a job", "applicant",
                    kotlin.collections.SetsKt.setOf(new String[] { "partner_name", "job_id" })) });

    /** The same list, typed, under the setup guide's name. */
    @SuppressWarnings("unchecked")
    public static final List<ContactData> TEMPLATES = (List<ContactData>) templates;
}
