package app.menu

/** The scope of a palette search: everything, create actions, apps, or Odoo records. */
enum class FilterMode { ALL, CREATE, APPS, RECORDS }
