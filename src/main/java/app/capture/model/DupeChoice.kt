package app.capture.model

/**
 * What to do with a possible duplicate (NEW, NOTE, UPDATE): the capture mode RecordSelection
 * keeps as its state.
 */
typealias DupeChoice = CaptureMode2

/** The mode a record form opens in (the duplicate panel's update form: UPDATE). */
typealias FormMode = CaptureMode2

/** The kind of a form field: the FieldSpec's FieldType. */
typealias FieldKind = FieldType
