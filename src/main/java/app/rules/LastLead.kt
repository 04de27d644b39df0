package app.rules

/**
 * The lead last worked on: its model and id, title, phone, connection and when.
 */
data class LastLead(val model: String, val id: Int, val title: String,
                    val phone: String, val conn: String, val at: Long)
