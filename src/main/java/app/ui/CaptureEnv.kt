package app.ui

/** The duplicate panel's form environment: the [FieldEnv] its update form's fields look records up through. */
typealias CaptureEnv = FieldEnv
