package app.ui

/** A form of options whose details row shows while [detailsShown]. */
class OptionsForm {
    var detailsShown = false
}
