package app.ui2

/**
 * A value of LogHelper's key/value pair list.
 */
class Entry
