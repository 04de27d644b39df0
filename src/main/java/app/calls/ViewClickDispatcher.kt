package app.calls

/** The name the company filter field uses for [ClickHandler] (its kind 17 opens the dropdown). */
typealias ViewClickDispatcher = ClickHandler
