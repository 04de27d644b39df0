package app.ui

/**
 * The quick-capture sheet's tie to the capture form panel: its buttons act on [host] (search,
 * the "More" sheet, save, close, the type chooser) and its text watcher, chips and caption read
 * [owner], the same panel.
 */
class CaptureCallback(@JvmField val host: CaptureFormPanel) {
    @JvmField val owner: CaptureFormPanel = host
}

/** The panel a [ScrollState] belongs to, under the name TouchInterceptLayout reads. */
val ScrollState.page: CaptureFormPanel get() = panel

/** The signature of the form when it was last kept as a draft, as the sheet's close check reads it. */
val CaptureFormPanel.Baselines.savedSignature: String? get() = key

/** The capture's text field ([CaptureFormPanel.getInputField]) under the name TouchInterceptLayout reads. */
val CaptureFormPanel.inputField: android.widget.EditText get() = getInputField()
