package app.ui

/** What a tap on a record-page activity does; ActivityJsonTask's branches follow this order. */
enum class ActionChoice { ASK, RUN, IGNORE }
