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
