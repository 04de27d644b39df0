package app.callbacks

/** The save results' callback (outbox StoreFactory 5 builds kind 7). */
class ResultCallback(val kind: Int)
