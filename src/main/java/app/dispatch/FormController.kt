package app.dispatch

/**
 * The controller of a capture form (the record form, or the line form's binder): it takes the
 * form's initial values, then a draft's field values over them. ConfigSource hands out the
 * active one as its snapshot.
 */
interface FormController {
    fun bindValues(values: Map<String, Any?>)

    fun applyValues(values: Map<String, Any?>)
}
