package app.ui

import app.domain2.RecordSync

/** A record as its detail page shows it: its [displayName] and its [fields]. */
class DetailRecord(val displayName: String?, val fields: RecordFields) {
    /** The record an Odoo form loaded: its display name ([RecordSync.label]), its fields' types and values. */
    constructor(record: RecordSync) : this(record.label, RecordFields(record.store.fieldDefs.mapValues { FieldDefinition(it.value.type) }, record.store.values))
}
