/*
 * Pairs a nullable URI and label with a MediaSource kind.
 */
package app.media

class KindedRef(val uri: String?, val kind: MediaSource, val label: String?)
