package app.ui

import app.support.CalendarEditor

/** The page that edits a calendar event through [editor]. */
class EventEditPage(val editor: CalendarEditor)
