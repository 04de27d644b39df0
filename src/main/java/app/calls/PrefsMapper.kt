package app.calls

/** Maps stored navigation prefs; [kind] picks which (4: the recents and favourites). */
class PrefsMapper(val kind: Int)
