package app.domain2

/** A loaded form, with the client that loaded it. */
class FormParseSuccess(val client: ApiClient, val form: Any?) : FormParseError()
