package app.calls

/** A list's redraw, run again once its query or its selection changed. */
class RefreshHandle(@JvmField val onRefresh: () -> Any?)
