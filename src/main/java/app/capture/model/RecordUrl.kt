/*
 * A LinkTarget that stores only the full url; baseUrl and model are not kept.
 */
package app.capture.model

class RecordUrl(baseUrl: String, model: String, val url: String): LinkTarget()
