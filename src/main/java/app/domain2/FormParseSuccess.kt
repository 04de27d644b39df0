package app.domain2

/** A loaded form, with the client that loaded it. */
class FormParseSuccess(val client: ApiClient, val form: Any?) : FormParseError() {
    // The names PageLoader reads from FormFetchTask's result (FormLoaded).
    val loader: ApiClient get() = client
    /** The form as FormFetchTask hands it on: a [FormSpec]. */
    val spec: FormSpec get() = form as FormSpec
}
