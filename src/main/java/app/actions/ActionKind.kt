package app.actions

/** What a save in the outbox does in Odoo: create a new record, or write to one that exists. */
enum class ActionKind { NEW_RECORD, UPDATE_RECORD }
