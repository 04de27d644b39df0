package app.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * Compiles Odoo domains (prefix-notation lists of operators and
 * [field, operator, value] conditions) into Python-like expressions.
 */
object DomainCompiler {

    /**
     * Field names must be a single plain identifier; anything else, such as a dotted path or a
     * name with spaces, throws and makes the whole domain compile to null.
     */
    @JvmField
    val identifierPattern = Regex("^[A-Za-z_][A-Za-z0-9_]*$")

    /** Returns null for a null domain or one that cannot be compiled. */
    @JvmStatic
    fun toExpression(domain: List<*>?): String? {
        // A null domain yields null, while an empty one yields "True".
        if (domain == null) return null
        if (domain.isEmpty()) return "True"

        // Any InvalidDomainException raised deep in the recursion ends up here, so one bad term
        // discards the whole domain rather than a partial expression.
        return try {
            val clauses = mutableListOf<String>()

            // Top-level terms are joined with an implicit and; for ["&", A, B, C], the first pass
            // consumes indexes 0 to 2 and returns 3, and the second consumes C, giving "(A and B)
            // and C".
            var index = 0
            while (index < domain.size) {
                val (clause, newIndex) = parseClause(domain, index)
                clauses.add(clause)
                index = newIndex
            }

            // A single term is returned as it is, without parentheses or a join.
            if (clauses.size == 1) clauses[0]
            else clauses.joinToString(" and ")

        } catch (e: InvalidDomainException) {
            null
        }
    }

    /** Parses the term starting at [index]; returns its text and the index after it. */
    @JvmStatic
    fun parseClause(list: List<*>, index: Int): Pair<String, Int> {
        // Running past the end, for example "&" followed by only one operand, throws instead of
        // returning a partial result.
        if (index >= list.size) throw InvalidDomainException()

        return when (val element = list[index]) {
            is String -> {
                when (element) {
                    "&" -> {
                        // AND operator
                        val (left, nextIndex1) = parseClause(list, index + 1)
                        // The right operand starts wherever the left one stopped, since a nested
                        // operator can consume any number of elements.
                        val (right, nextIndex2) = parseClause(list, nextIndex1)
                        "($left and $right)" to nextIndex2
                    }
                    "|" -> {
                        // OR operator
                        val (left, nextIndex1) = parseClause(list, index + 1)
                        val (right, nextIndex2) = parseClause(list, nextIndex1)
                        "($left or $right)" to nextIndex2
                    }
                    "!" -> {
                        // NOT operator
                        val (operand, nextIndex) = parseClause(list, index + 1)
                        "(not $operand)" to nextIndex
                    }
                    else -> throw InvalidDomainException()
                }
            }
            is List<*> -> {
                // Condition: [field, operator, value]
                if (element.size != 3) throw InvalidDomainException()

                val field = element[0]
                // A non-String operator, including a null one, is rejected.
                val operator = element[1] as? String ?: throw InvalidDomainException()
                val value = element[2]

                val conditionText = when {
                    // Constant leaves (1, '=', 1) and (0, '=', 1)
                    operator == "=" && (field == 1L || field == 1) && (value == 1L || value == 1) -> "True"
                    operator == "=" && (field == 0L || field == 0) && (value == 1L || value == 1) -> "False"

                    else -> {
                        // Apart from the constant leaves, the field must be a String.
                        val fieldName = field as? String ?: throw InvalidDomainException()

                        if (!identifierPattern.matches(fieldName)) {
                            throw InvalidDomainException()
                        }

                        when {
                            operator == "=" || operator == "==" -> "$fieldName == ${valueToPython(value)}"
                            operator == "!=" || operator == "<>" -> "$fieldName != ${valueToPython(value)}"
                            // Membership operators accept only a Kotlin List as their value; a
                            // JSONArray value throws here.
                            operator == "in" -> {
                                when (value) {
                                    is List<*> -> "$fieldName in ${valueToPython(value)}"
                                    else -> throw InvalidDomainException()
                                }
                            }
                            operator == "not in" -> {
                                when (value) {
                                    is List<*> -> "$fieldName not in ${valueToPython(value)}"
                                    else -> throw InvalidDomainException()
                                }
                            }
                            operator == ">" -> "$fieldName > ${valueToPython(value)}"
                            operator == ">=" -> "$fieldName >= ${valueToPython(value)}"
                            operator == "<" -> "$fieldName < ${valueToPython(value)}"
                            operator == "<=" -> "$fieldName <= ${valueToPython(value)}"
                            else -> throw InvalidDomainException()
                        }
                    }
                }

                // A condition always consumes exactly one element of the domain list.
                conditionText to (index + 1)
            }
            else -> throw InvalidDomainException()
        }
    }

    /**
     * Renders a value as a literal by recursing into list elements, and throws on unsupported
     * types, which toExpression turns into null.
     */
    @JvmStatic
    fun valueToPython(value: Any?): String {
        return when (value) {
            // JSONObject.NULL is treated the same as a Kotlin null.
            null, JSONObject.NULL -> "None"
            is Boolean -> if (value) "True" else "False"
            is Number -> if (value is Int || value is Long) "$value" else "$value"
            is String -> "'" + value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "'"
            is List<*> -> value.joinToString(", ", "", "") { valueToPython(it) }
            is JSONArray -> value.let { array -> (0 until array.length()).joinToString(", ", "", "") { valueToPython(array.get(it)) } }
            else -> throw InvalidDomainException()
        }
    }
}
