/*
 * Returns a new copy of a settings object with one boolean replaced; the key chooses both the
 * field and the type the state must have. The input object is left unchanged, and the caller
 * stores the returned copy. Every key above 28, and every negative key, falls to the else branch
 * and sets contactsInCompany on a CompanySelection.
 */
package app.calls

import app.bubble.BubbleOptions
import app.company.CompanySelection
import app.form.SettingsData
import app.menu.LauncherConfig

// Each key selects one boolean field of one settings type to replace with the given value.
class SettingsUpdater(
    private val key: Int,
    private val value: Boolean,
) : (Any?) -> Any {
    /**
     * If the state does not have the type that the key expects, the cast throws instead of
     * returning. Keys 0 to 10 expect CallSettings, 11 to 13 LauncherConfig, 14 to 20
     * BubbleOptions, 21 CompanySelection and 22 to 28 SettingsData.
     */
    override fun invoke(state: Any?): Any = when (key) {
        0 -> (state as CallSettings).copy(enabled = value)
        1 -> (state as CallSettings).copy(onlyKnownNumbers = value)
        2 -> (state as CallSettings).copy(afterCallSheet = value)
        3 -> (state as CallSettings).copy(showCompany = value)
        4 -> (state as CallSettings).copy(showStage = value)
        5 -> (state as CallSettings).copy(quietHoursOn = value)
        6 -> (state as CallSettings).copy(matchContacts = value)
        7 -> (state as CallSettings).copy(showNextActivity = value)
        8 -> (state as CallSettings).copy(showOwner = value)
        9 -> (state as CallSettings).copy(duringCallPopup = value)
        10 -> (state as CallSettings).copy(askNewCustomer = value)
        11 -> (state as LauncherConfig).copy(showPinnedFirst = value)
        12 -> (state as LauncherConfig).copy(showSuggestions = value)
        13 -> (state as LauncherConfig).copy(showRecent = value)
        14 -> (state as BubbleOptions).copy(idleFade = value)
        15 -> (state as BubbleOptions).copy(hideLandscape = value)
        16 -> (state as BubbleOptions).copy(hideWhileMedia = value)
        17 -> (state as BubbleOptions).copy(showOnlyOnRequest = value)
        18 -> (state as BubbleOptions).copy(dragToHide = value)
        19 -> (state as BubbleOptions).copy(hideFullscreen = value)
        20 -> (state as BubbleOptions).copy(autoHide = value)
        // True searches across companies, which turns company awareness off.
        21 -> (state as CompanySelection).copy(searchAcross = value)
        // The privacy group is copied with one field changed and then put into the outer copy.
        // Writing through the existing group would modify the original state.
        22 -> (state as SettingsData).let { it.copy(privacy = it.privacy.copy(autoScreenshot = value)) }
        23 -> (state as SettingsData).let { it.copy(privacy = it.privacy.copy(autoScreenshot = value)) }
        24 -> (state as SettingsData).copy(requirePreview = value)
        25 -> (state as SettingsData).let { it.copy(privacy = it.privacy.copy(addLogNote = value)) }
        26 -> (state as SettingsData).let { it.copy(privacy = it.privacy.copy(includeSourceUrl = value)) }
        27 -> (state as SettingsData).let { it.copy(privacy = it.privacy.copy(includeSourceDetails = value)) }
        // Nested groups are copied too, so the other search fields keep their values.
        28 -> (state as SettingsData).let { it.copy(search = it.search.copy(autoOpenSingle = value)) }
        else -> (state as CompanySelection).copy(contactsInCompany = value)
    }
}

/** The name the settings pages use for a switch change. */
typealias ToggleUpdate = SettingsUpdater
