package app.data

/**
 * The keys an account's cached data was stored under before companies were known: the lazy-store
 * key (base|db|login), the navigation key (base without trailing slash|db|login), the older
 * company-scoped keys of the form cache, and the account key the migration is marked done under.
 */
class MigrationKeys(
    val lazyKey: String,
    val navKey: String,
    val legacyKeys: List<String>,
    val accountKey: String,
)
