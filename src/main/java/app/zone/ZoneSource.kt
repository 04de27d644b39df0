package app.zone

import java.time.ZoneId

/** Gives the time zone that calendar drafts are placed in, asked on each use. */
typealias ZoneSource = () -> ZoneId
