package app.ui

/**
 * How FormWidget's generated form is used: [VIEW] the Odoo form of a new record, which PageLoader
 * sets when it is built (FormWidget.formType). The capture's save modes are app.form.FormMode.
 */
enum class FormMode { VIEW }
