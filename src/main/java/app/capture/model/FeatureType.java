package app.capture.model;

/** What a capture makes in Odoo: a lead, a contact, a note or an activity. */
public enum FeatureType {
    LEAD,
    CONTACT,
    NOTE,
    ACTIVITY
}
