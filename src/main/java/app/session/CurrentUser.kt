package app.session

/** The signed-in Odoo user: id, partner id, display name and time zone (res.users.tz, may be ""). */
data class CurrentUser(val uid: Int, val partnerId: Int, val name: String, val tz: String)
