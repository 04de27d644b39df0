package app.zone

/**
 * Gives the time zone that calendar drafts are placed in, asked on each use. Callers pass the
 * app's untyped suppliers (ServiceFactory(24) gives ZoneId.systemDefault()), so it is typed as
 * the plain function its users invoke and cast: the result is a java.time.ZoneId.
 */
typealias ZoneSource = () -> Any?
