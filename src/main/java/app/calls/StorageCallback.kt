package app.calls

/**
 * A callback of the plan pipeline on its [storage] (the CallStorage that builds it); [kind] tells
 * which. It must not read storage.syncQueue while storage is being built.
 */
class StorageCallback(@JvmField val storage: Any, @JvmField val kind: Int)
