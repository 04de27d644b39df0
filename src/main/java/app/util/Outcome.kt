package app.util

/** Base type of the outcomes of a lookup or an action; each subtype carries its own data. */
abstract class Outcome
