package signin

/** The options an Identity authorization client is built with; the app sets none. */
class SignInCallback
