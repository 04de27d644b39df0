package app.overlay

import app.ui.Page

/** A popup of the overlay that a settings page can preview: [page] is what the popup shows. */
class PopupView(val page: Page)
