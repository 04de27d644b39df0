package records

/** What the overlay's action sheet is offered by: the user's access to the record types. */
typealias RecordInfo = app.capture.model.AccessResult
