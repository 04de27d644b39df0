package app.sorting

/** What updateRoleWatch does with the signed-in user's role signature. */
enum class ConnectionState { NOTHING, REMEMBER_FIRST, ACCESS_CHANGED }
