package app.util

/** Base type of the tasks that carry no work of their own. */
abstract class AbstractTask
