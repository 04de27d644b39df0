package app.models

/** The Odoo model a list is filtered to now; a load for another model is dropped. */
class ModelFilter(var model: String)
