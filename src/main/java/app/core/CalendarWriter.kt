package app.core

/** The phone calendar writer: AppServices' calendar role (device calendar, record store, zone). */
typealias CalendarWriter = app.dispatch.AppServices
