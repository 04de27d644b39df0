package app.domain

/** How a record's web address is built: /odoo paths from 17.2, #id= fragments before. */
enum class RecordUrl { ODOO_PATH, HASH }
