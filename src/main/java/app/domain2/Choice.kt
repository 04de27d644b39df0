/*
 * Holds an option's label plus an optional key and help text.
 */
package app.domain2

class Choice(extra: String, val label: String, val key: String?, val help: String?)
