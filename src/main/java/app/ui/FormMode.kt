package app.ui

/** The display state PageLoader sets once the generated form is built ([FormWidget.formType]). */
object FormMode {
    /** Odoo's generated form is shown. */
    val VIEW: DisplayMode get() = DisplayMode.GEN
}
