package app.capture

/** A pending capture review: the form's extraction, the fields filled from Odoo, the suggestions and the matched person. */
typealias CaptureReview = app.assist.state.FillOutcome
