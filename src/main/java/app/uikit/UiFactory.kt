package app.uikit

/** The layout and text helpers of AssistUtils, under the name some views import. */
typealias UiFactory = app.calls.AssistUtils
