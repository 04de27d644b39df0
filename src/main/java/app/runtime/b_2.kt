package app.runtime

/**
 * Where events go: the backend [a] and the [c] priority they are sent with.
 */
class b_2(@JvmField val a: String, @JvmField val c: s0.Priority)
