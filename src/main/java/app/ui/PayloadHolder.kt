package app.ui

/** The file store's other name: a [ConnectionStore] over one file and its text codec. */
typealias PayloadHolder = ConnectionStore
