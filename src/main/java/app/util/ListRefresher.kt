package app.util

/** Base type of the outcomes a list refresh can end in; each subtype carries its own data. */
abstract class ListRefresher
