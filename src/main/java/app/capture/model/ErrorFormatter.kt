package app.capture.model

/** The user-facing Odoo error texts under the name OdooTask uses (translate = userMessage). */
typealias ErrorFormatter = OdooErrors
