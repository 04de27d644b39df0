package app.odoo

/**
 * Which access [app.capture.model.ModelAccess.check] asks the server about: DEFAULT is create access,
 * as FieldFetchTask kind 0 checks it.
 */
enum class AccessCheck { DEFAULT }
