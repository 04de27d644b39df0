package app.capture.model

/** A many2one value of a form (id and name): [IdNameRecord], under the name ActivityService reads it by. */
typealias RecordRef = IdNameRecord
