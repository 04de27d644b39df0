package app.records

/** The kinds of Odoo record the record index searches. */
typealias RecordType = app.odoo.sync.RecordKind
