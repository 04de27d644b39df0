package app.domain2

import org.json.JSONArray
import org.json.JSONObject

object DomainUtils {
    /**
     * Converts recursively: JSONObject.NULL becomes null and Int becomes Long, so [1, null] yields
     * [1L, null]. Other values pass through unchanged.
     */
    fun jsonToList(array: JSONArray): ArrayList<Any?> {
        return (0 until array.length()).map { i ->
            when (val value = array.get(i)) {
                JSONObject.NULL -> null
                is JSONArray -> jsonToList(value)
                is Int -> value.toLong() // promote int to long
                else -> value
            }
        }.toCollection(ArrayList())
    }

    /**
     * Opposite direction: null becomes JSONObject.NULL and lists are converted element by element;
     * other values are put as they are.
     */
    fun toJson(value: Any?): Any? {
        return when (value) {
            null -> JSONObject.NULL
            is List<*> -> JSONArray().apply {
                value.forEach { put(toJson(it)) }
            }
            else -> value
        }
    }

    private val VALID_OPERATORS = setOf(
        "=", "!=", "<", ">", "<=", ">=",
        "in", "not in",
        "like", "not like",
        "ilike", "not ilike",
        "=ilike", "=like",
        "child_of", "parent_of",
        "=?"
    )

    // Field name must be alphanumeric/underscore, optionally with dot notation
    private val FIELD_NAME_PATTERN = Regex("^[A-Za-z_][A-Za-z0-9_.]*$")

    /**
     * Validate a domain structure.
     * Returns true only if the domain contains valid elements.
     */
    fun isValidDomain(domain: List<Any?>): Boolean {
        // Reject excessively large domains
        if (domain.size > 40) {
            return false
        }

        // Empty domain is valid
        if (domain.isEmpty()) {
            return true
        }

        // The 40-element limit above counts operators and tuples alike; the first bad element ends
        // the scan with false.
        for (element in domain) {
            when (element) {
                // Logical operators
                is String -> {
                    // Only the spelling is checked, not how many operands each operator gets.
                    if (element != "|" && element != "&" && element != "!") {
                        return false
                    }
                }
                // Condition tuple [field, op, value]
                is List<*> -> {
                    // Must have exactly 3 elements
                    if (element.size != 3) {
                        return false
                    }

                    // fieldName 0L and 1L skip the pattern check; these are Long as jsonToList
                    // produces, so an Int 0 or 1 is rejected.
                    val fieldName = element[0]
                    val operator = element[1]
                    val conditionValue = element[2]

                    // Field name must be a matching string or the values 0/1
                    if (fieldName != 1L && fieldName != 0L) {
                        if (fieldName !is String || !FIELD_NAME_PATTERN.matches(fieldName)) {
                            return false
                        }
                    }

                    // Operator must be a known valid operator
                    if (operator !is String || operator !in VALID_OPERATORS) {
                        return false
                    }

                    // Value must be a scalar (String, Number, Boolean, null) or a list of scalars
                    when (conditionValue) {
                        // Number accepts Int, Long and Double alike. For a list value, an empty
                        // list passes and a nested list fails the scalar check.
                        null, is String, is Boolean, is Number -> { /* valid */ }
                        is List<*> -> {
                            // Reject large lists
                            if (conditionValue.size > 200) return false
                            // All elements in the list must be scalars
                            if (conditionValue.isNotEmpty() && !conditionValue.all {
                                it == null || it is String || it is Boolean || it is Number
                                }) {
                                return false
                            }
                        }
                        else -> return false
                    }
                }
                else -> return false
            }
        }

        return true
    }
}
