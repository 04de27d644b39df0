package app.assist.state

/**
 * Not a data class, so equality is by reference.
 */
class BusinessProfile (
    val isActive: Boolean,
    val isFeatured:Boolean,
    val name:String,
    val photos:java.util.ArrayList<*>?,
    val website:String?,
    val category:String,
    val address:String,
    val hours:java.util.ArrayList<*>?,
    val reviews:java.util.ArrayList<*>?,
    val description:String
)
