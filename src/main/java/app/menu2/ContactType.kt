package app.menu2

/** Display label, icon and colour for a model, with an optional contacts-pane key. */
class ContactType(val name: String?, val icon: String, val colour: String, val key: String?)
