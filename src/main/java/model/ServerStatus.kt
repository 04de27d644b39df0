package model

/** The connection as the capture panel's startup reads it. */
typealias ServerStatus = app.capture.model.ConnectionStatus
