package app.screens

/** Hands out the Odoo client a screen works with; [get] gives the current one. */
class ClientSource(val get: () -> Any?)
