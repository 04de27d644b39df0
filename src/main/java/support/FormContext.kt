package support

/** A form the field rules work for: its host (a form.RuleHost) and its schema (the model's form). */
class FormContext(val host: Any?, val schema: Any?)
