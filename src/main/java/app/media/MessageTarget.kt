package app.media

/**
 * Where a message handed on by ComponentFactory(source, target, message) goes.
 */
interface MessageTarget
