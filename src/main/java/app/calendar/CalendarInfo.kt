/*
 * Holds one calendar's fields as plain values and can be built from a CalendarInfo2, with the sync
 * and owner flags condensed.
 */
package app.calendar

data class CalendarInfo(
    val id: Long,
    val name: String,
    val account: String,
    val isGoogle: Boolean,
    val visible: Boolean,
    val syncing: Boolean,
    val primary: Boolean
) {
    /**
     * syncing is true for a local calendar even when its sync is off, and primary comes from
     * anyOwner.
     */
    constructor(p: CalendarInfo2) : this(
        id = p.id,
        name = p.name,
        account = p.account,
        isGoogle = p.isGoogle,
        visible = p.visible,
        syncing = p.syncEnabled || p.isLocal,
        primary = p.anyOwner,
    )

    override fun toString(): String =
        "Cal(id=$id, name=$name, account=$account, isGoogle=$isGoogle, visible=$visible, syncing=$syncing, primary=$primary)"
}
