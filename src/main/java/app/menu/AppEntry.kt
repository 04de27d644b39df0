package app.menu

import app.form.AppSettings

/**
 * One entry of the apps launcher: an Odoo app found in the menus ([kind] "detected"), a standard
 * app ("app"), a custom destination ("custom") or a page inside an app ("dest", with [subtitle]).
 * [groupName] is its AppMenus category; [isAutomatic] marks entries found rather than added by
 * the user.
 */
data class AppEntry(
    val id: String,
    val key: String,
    val label: String,
    val icon: String,
    val subtitle: String,
    val kind: String,
    val groupName: String?,
    val keywords: List<String>,
    val pinned: Boolean,
    val isAutomatic: Boolean,
) {
    /** The shown name ([label]), as the navigator's messages name the entry. */
    val title: String get() = label

    /** Where the entry comes from: "app", "detected", "dest" or "custom". */
    val source: String get() = kind

    /** The launcher switch for this entry (on unless switched off). */
    val enabled: Boolean get() = AppSettings.settings.launcher.enabled[id] ?: true

    /** Catalogue apps are listed only when found on the Odoo (or the core set before menus were read); null for other kinds. */
    val installed: Boolean? get() = if (kind == "app") true else null

    /** The catalogue app's edition ("community" or "enterprise"); null for other kinds. */
    val edition: String? get() = if (kind == "app") AppMenus.appsByKey[key]?.edition else null

    /** The launcher's alphabetical key (KeyComparator 0): the label, case folded. */
    @JvmField val sortKey: String = label.lowercase()
}
