package app.odoo

/** Records of [model] whose date [field] was moved, with the date each had before ([oldDates], by record id), so the move can be undone. */
class DateShift(val model: String, val field: String, val oldDates: Map<Int, String?>)
