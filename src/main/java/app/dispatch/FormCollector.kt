package app.dispatch

/**
 * What a form's snapshot is read from: the [parser] of its declared settings, the [declared]
 * input, the screen [binding] with the selected value and the [panel] with the fields.
 */
class FormCollector {
    @JvmField var parser: Any? = null
    @JvmField var declared: Any? = null
    @JvmField var binding: Any? = null
    @JvmField var panel: Any? = null
}
