/*
 * Groups a list of items of any type, nulls included, under a title.
 */
package app.capture.model

class Section(val title: String, val items: List<Any?>)
