package app.domain

/** The grouping call: formatted_read_group from 20.0, read_group before. */
enum class ReadGroupApi { FORMATTED_READ_GROUP, READ_GROUP }
