package app.profile

import app.store.Store

class Profile(val id: String)

/** The profile store: its state is the chosen profile. */
object Profiles {
    private val store = Store()

    fun store(): Store = store
}
