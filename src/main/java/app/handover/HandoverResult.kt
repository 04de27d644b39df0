/*
 * Holds what one OwnerHandover.handOver call changed, plus the message to show.
 */
package app.handover

data class HandoverResult(
    val ownerChanged: Boolean,
    val activitiesMoved: Int,
    val noted: Boolean,
    val message: String
)
