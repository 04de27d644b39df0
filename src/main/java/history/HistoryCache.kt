package history

/** The history cache a plan save is handed. */
interface HistoryCache
