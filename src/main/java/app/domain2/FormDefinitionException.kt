package app.domain2

/** A form view that cannot be used; the message is shown to the user. */
class FormDefinitionException(message: String) : Exception(message)
