package app.activities

/** An Odoo activity (mail.activity [id]) as a My-day row hands it to its actions. */
class ActivityRecord(val id: Int)
