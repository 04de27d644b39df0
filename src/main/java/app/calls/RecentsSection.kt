package app.calls

/** The recent-records section of the navigation settings, whose limit the page sets. */
class RecentsSection
