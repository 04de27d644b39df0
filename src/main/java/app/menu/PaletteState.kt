/*
 * Carries every input search reads: selection, allow-list, unavailable reasons, apps, records,
 * search rows, feature flags and workspace shortcuts.
 */
package app.menu

import app.form.SettingsData

class PaletteState(
    val selectedText: String,
    val availability: SettingsData,
    val unavailable: Map<String, String>,
    val apps: List<AppEntry>,
    val recentRecords: List<CaptureSuggestion>,
    val favourites: List<CaptureSuggestion>,
    val searchRows: List<ModelRecord>,
    val leadQueueEnabled: Boolean,
    val selfCheckEnabled: Boolean,
    val workspaceItems: List<ShortcutItem>
)
