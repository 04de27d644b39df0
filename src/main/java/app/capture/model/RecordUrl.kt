package app.capture.model

import app.util.LinkTarget

/**
 * Only url is stored; baseUrl and model are not kept.
 */
class RecordUrl(baseUrl: String, model: String, val url: String): LinkTarget()
