package items

/** One item captured in a session: its record type id. */
class SessionItem(val typeId: String?)
