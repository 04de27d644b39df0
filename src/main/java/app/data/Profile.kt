package app.data

/** A user's saved profile: the [language] the app is shown in. */
class Profile(val language: String)
