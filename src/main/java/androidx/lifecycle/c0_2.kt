package androidx.lifecycle

/**
 * The whole app's lifecycle (ProcessLifecycleOwner) under its decompiled name: [b] counts the
 * started activities, [c] the resumed ones; [d] and [e] tell whether ON_PAUSE and ON_STOP have
 * been sent; [g] carries the events. ViewFactory2 6 is its delayed pause.
 */
class c0_2 : LifecycleOwner {
    @JvmField var b = 0
    @JvmField var c = 0
    @JvmField var d = true
    @JvmField var e = true
    @JvmField val g = LifecycleRegistry(this)

    override val lifecycle: Lifecycle get() = g
}
