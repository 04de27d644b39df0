package app.dispatch

import app.address.Extraction

/** The capture form's contact fields ([form]) and the source link it carries ([capturedUrl]). */
data class CaptureLink(val form: Extraction, val capturedUrl: String)
