package app.capture.model

/** The Odoo model a form saves to. */
class FormTarget(val model: String)
