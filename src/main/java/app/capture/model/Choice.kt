/*
 * Holds one selectable option: its id, display label and optional Attachment category.
 */
package app.capture.model

class Choice(val id: String, val label: String, val category: Attachment?)
