package panels

/** The AI settings page, whose Save runs ActionRunnable2 kind 7 (the key and model save) and shows its toast. */
typealias PanelHost = app.ui.AiSettingsPage
