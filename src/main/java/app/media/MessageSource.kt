package app.media

/**
 * Where a message handed on by ComponentFactory(source, target, message) comes from.
 */
interface MessageSource
