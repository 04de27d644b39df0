package app.assist

/** Where a collected number came from, under the name AppServices uses. */
typealias NumberSource = app.assist.state.NumberType
