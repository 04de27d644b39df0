package model

/** How the reviewed save treats Odoo (the capture plan's mode: AUTO, NEW, NOTE, UPDATE, ATTACH). */
typealias SaveMode = app.capture.model.CaptureMode2
