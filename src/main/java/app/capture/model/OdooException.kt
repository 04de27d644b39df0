package app.capture.model

/** The Odoo error under the names its callers use. */
typealias OdooException = ApiException
typealias OdooFault = ApiException
typealias ContentState = ApiException
