package app.ui

/** The settings page saver under the name the company section ([CompanySection]) gives it. */
typealias WidgetSaver = SettingsSaver
