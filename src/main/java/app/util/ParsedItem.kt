package app.util

/** Base type of the failures a parse can end in; each subtype carries its own data. */
abstract class ParsedItem
