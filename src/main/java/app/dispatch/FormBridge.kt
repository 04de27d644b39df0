package app.dispatch

/**
 * A record form as the review reads it: its state ([viewModel], an app.ui.FormViewModel), the
 * [reviewer] (app.rules.ContactReviewer), the [phone] field (app.ui.NumberField), the [label]
 * source (app.ui.LabelSource), the [formTarget] (app.capture.model.FormTarget), and which fields
 * are shown ([shown]).
 */
class FormBridge(
    val viewModel: Any,
    val reviewer: Any,
    val phone: Any,
    val label: Any,
    val formTarget: Any,
    private val shown: (String) -> Boolean,
) {
    fun isShown(key: String): Boolean = shown(key)
}
