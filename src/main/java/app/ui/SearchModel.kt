package app.ui

/** A record search started from the editor: its query ([nodeId]), the input's first 300 characters. */
class SearchModel(val nodeId: String)
