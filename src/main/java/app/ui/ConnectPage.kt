package app.ui

/** The account page's connect step (ActionTask 8): the page that shows its progress and result. */
typealias ConnectPage = OdooAccountPage
