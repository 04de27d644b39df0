/*
 * Describes one SIM and renders it as a short user-facing label.
 */
package app.calls

/** One phone SIM. */
data class SimInfo(
    @JvmField val slotIndex: Int,
    val subscriptionId: Int,
    val accountId: String,
    val label: String
) {
    fun describe(): String {
        // Slot 0 with label "Work" gives "SIM 1 - Work"; a negative slot and a blank label give
        // just "SIM".
        val slotText = if (slotIndex >= 0) "SIM ${slotIndex + 1}" else "SIM"
        val labelText = if (label.isNotBlank()) " - $label" else ""
        return "$slotText$labelText"
    }

    /**
     * Uses every field that equals compares, so equal SIMs hash alike.
     */
    override fun hashCode(): Int {
        var result = accountId.hashCode()
        result = result * 31 + label.hashCode()
        result = result * 31 + slotIndex.hashCode()
        return result * 31 + subscriptionId.hashCode()
    }

    override fun toString(): String =
        "SimInfo(accountId=$accountId, label=$label, slotIndex=$slotIndex, subscriptionId=$subscriptionId)"
}
