package odoo

/** How a save treats Odoo: a new record, a note, an update or an attachment (the capture plan's mode). */
typealias SaveMode = app.capture.model.CaptureMode2
