package settings

/** A field of a record type that can keep a default value, matched by its key. */
typealias ModelDefault = app.form.FieldSpec
