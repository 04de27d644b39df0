package app.util

/** Key type of one family of registered encoder chains; only its class is used. */
class EntryState
