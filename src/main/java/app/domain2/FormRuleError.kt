/*
 * A FormParseError carrying a reason; code is only a constructor parameter.
 */
package app.domain2

class FormRuleError(val reason: String, code: String) : FormParseError()
