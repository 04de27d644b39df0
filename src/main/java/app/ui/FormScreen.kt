package app.ui

/**
 * The Odoo record form a lookup runs for, under the name OdooSyncHelper.buildCompanyInfo uses:
 * given one, it may ask Odoo for the company's country (its only caller passes none).
 */
typealias FormScreen = FormWidget
