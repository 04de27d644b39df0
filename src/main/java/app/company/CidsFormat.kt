package app.company

/** How a record link names its company: in the hash, hashed by 16, or in the /odoo path. */
enum class CidsFormat { HASH, HASH_16, ODOO_PATH }
