/*
 * Holds one task's fields as strings; due and webLink may be null.
 */
package app.tasks2

data class GTask(val id: String, val title: String, val notes: String, val due: String?, val status: String, val webLink: String?, val updated: String)
