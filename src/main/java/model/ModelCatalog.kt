package model

/** The record types the signed-in user may create, as the capture panel's startup loads them. */
typealias ModelCatalog = app.capture.model.AccessResult
