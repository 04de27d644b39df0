package app.calls

/**
 * ActivityDraft's callbacks under the name ScreenController (8: publish the context snapshot),
 * PickerCallback (16: the dashboard role's DashState) and ViewFactory2 (19) build them with; the
 * constructor is the same (kind, target).
 */
typealias ActionDispatcher2 = ActivityDraft
