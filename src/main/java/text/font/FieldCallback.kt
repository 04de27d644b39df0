package text.font

/**
 * Three optional parts, each null when absent (CoroutineDefaults.EMPTY has none).
 */
class FieldCallback(@JvmField val first: Any?, @JvmField val second: Any?, @JvmField val third: Any?)
