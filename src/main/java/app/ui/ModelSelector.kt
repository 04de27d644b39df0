package app.ui

/** Gives the model the capture is being saved as, or null while none is chosen (FollowUpController). */
typealias ModelSelector = () -> Any?
