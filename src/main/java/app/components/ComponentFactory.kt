package app.components

/**
 * What makes a component's instance: a function giving it.
 */
typealias ComponentFactory = () -> Any?
