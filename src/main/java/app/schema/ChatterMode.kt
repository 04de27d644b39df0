package app.schema

/** How much of Odoo's chatter a record type has: [FULL] messages and notes, or [HEADER_ONLY] (no model of its own to log in). */
enum class ChatterMode { FULL, HEADER_ONLY }
