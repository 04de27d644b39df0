package app.ui

/**
 * The capture panel's no-argument actions ([ScreenActions]) where a `() -> Unit` is wanted, e.g.
 * 17, the "More" sheet's dismiss, which forgets the sheet.
 */
class ScreenCommand(private val screen: CaptureFormPanel, private val kind: Int) : () -> Unit {
    override fun invoke() {
        ScreenActions(screen, kind)()
    }
}
