package app.tasks2

/**
 * What the Google Tasks section shows: nothing, its default, a list of items, or a sign-in problem
 * (see the subclasses).
 */
abstract class Config
