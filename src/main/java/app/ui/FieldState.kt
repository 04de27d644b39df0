package app.ui

/** One field of a form: whether it is [readOnly], and its [input] holding the value. */
class FieldState(@JvmField val readOnly: Boolean, @JvmField val input: Input) {
    /** The field's value as entered. */
    class Input(@JvmField var value: Any?)
}
