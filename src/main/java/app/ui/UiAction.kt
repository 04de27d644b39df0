package app.ui

/** The save results' UI action (outbox StoreFactory 5 builds kind 2). */
class UiAction(val kind: Int)
