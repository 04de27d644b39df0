package app.rules

// Customer values for filling a reply template.
data class TemplateContext(val name: String, val company: String, val product: String?, val me: String)
