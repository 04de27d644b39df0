package app.extras

import app.core.Extras

/**
 * The extras every copy starts from: none.
 */
object ExtrasDefaults : Extras()
