package app.domain

/** How a view arch states its modifiers: an attrs attribute before 17.0, direct attributes from 17.0. */
enum class ArchDialect { ATTRS, DIRECT }
