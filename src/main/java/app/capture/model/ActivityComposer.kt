package app.capture.model

/** A save's main step as the finished save reads it (OdooTask's saveSteps): its [ChoiceItem.result] tells whether it is done. */
typealias ActivityComposer = ChoiceItem
