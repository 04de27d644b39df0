package app.ui

/** The screens' view builders: app.util.ViewFactory under the name many screens use. */
typealias AssistantUi = app.util.ViewFactory
