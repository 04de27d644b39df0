package app.ui3

import outbox.SharedPreferencesStore

/** The "design_prefs" store, made once by ThemedViews.getDesignPrefs. */
class DesignPrefs(val store: SharedPreferencesStore) {
    companion object {
        @Volatile @JvmStatic var instance: DesignPrefs? = null
    }
}
