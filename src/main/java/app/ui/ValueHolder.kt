package app.ui

/** A value read when asked (get()): ScreenActions.selectedModel, the capture form's chosen model. */
typealias ValueHolder = java.util.function.Supplier<*>
