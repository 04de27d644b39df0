package app.ui

/** A page whose links open outside it; [host] shows a link that could not be opened. */
class LinkPage(val host: Navigator)
