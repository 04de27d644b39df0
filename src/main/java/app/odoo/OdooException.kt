package app.odoo

/** The Odoo error, [app.capture.model.ApiException], under the name its callers in this package use. */
typealias OdooException = app.capture.model.ApiException
