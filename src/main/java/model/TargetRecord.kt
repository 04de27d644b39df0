package model

/** The existing record a save goes to (the capture plan's target; [ref] is its id and name). */
typealias TargetRecord = app.capture.model.TargetRef
