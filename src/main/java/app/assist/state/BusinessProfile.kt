/*
 * Holds one business's listing fields as read-only values; as a plain class, its instances compare
 * by identity.
 */
package app.assist.state

class BusinessProfile (
    val isActive: Boolean,
    val isFeatured:Boolean,
    val name:String,
    val contacts: List<String>,
    val about: String,
    val category:String,
    val address:String,
    val emails: List<String>,
    val urls: List<String>,
    val description:String
)
