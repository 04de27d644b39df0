package storage

/**
 * The callbacks a store helper is built with; [kind] names the store they serve (4: the navigation
 * store, AppNavigator's OdooSyncHelper, whose constructor keeps only its prefs and none of these).
 */
class StoreCallbacks(val kind: Int)
