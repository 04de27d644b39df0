/*
 * Value holder for a type, rule and name, compared by all three fields.
 */
package app.rules

class SuggestOutput(val type: String, val rule: String, val name: String) {

    override fun toString() = "SuggestOut(type=$type, rule=$rule, name=$name)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same class, so a subclass instance is never equal.
        if (javaClass != other?.javaClass) return false

        other as SuggestOutput

        if (type != other.type) return false
        if (rule != other.rule) return false
        if (name != other.name) return false

        return true
    }

    /**
     * Mixes all three hashes, matching equals.
     */
    override fun hashCode(): Int = 31 * (31 * type.hashCode() + rule.hashCode()) + name.hashCode()
}
