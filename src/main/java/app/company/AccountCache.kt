package app.company

/** Called with an account key and a company id when that company's cached forms go stale. */
typealias AccountCache = (String?, Int, Any?) -> Unit
