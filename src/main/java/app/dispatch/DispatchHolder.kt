package app.dispatch

/** The event loading of one destination: [store] the event store the events are read from. */
class DispatchHolder(@JvmField val store: Any?)
