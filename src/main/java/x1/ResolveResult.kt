package x1

/** The two versions a ResolveUtil read and the one it chose: -1 the first, 1 the second, 0 neither. */
class ResolveResult {
    @JvmField var firstCode = 0
    @JvmField var secondCode = 0
    @JvmField var choice = 0
}
