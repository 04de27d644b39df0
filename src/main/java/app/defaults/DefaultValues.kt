package app.defaults

/** The default values a form gets for its fields, and warnings worded "<field label>: <text>". */
class DefaultValues(val values: Map<String, Any?>, val warnings: List<String>)
