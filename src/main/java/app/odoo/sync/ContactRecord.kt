/*
 * Named contact with an optional key, its items and a last-update timestamp.
 */
package app.odoo.sync

class ContactRecord(
    val key: String?,
    var name: String,
    val items: ArrayList<ContactItem>,
    var updatedAt: Long,
)
