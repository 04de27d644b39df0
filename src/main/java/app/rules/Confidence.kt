package app.rules

/** Whether a learned value is filled in by itself or only offered. */
enum class Confidence { AUTO, OFFER }
