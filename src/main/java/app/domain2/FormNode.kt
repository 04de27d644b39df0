package app.domain2

/**
 * One element of a parsed form: a field, a label, a separator, a group, a notebook or a layout
 * container.
 */
sealed class FormNode
