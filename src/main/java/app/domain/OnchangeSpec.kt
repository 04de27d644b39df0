package app.domain

/** The onchange call's form: a fields spec from 17.0, the legacy field list before. */
enum class OnchangeSpec { SPEC, LEGACY }
