package app.capture.model

/**
 * Reads the newest records of each model through [client], as Find Records lists them (its first
 * page), within the given companies.
 */
class RecordSyncer(private val client: OdooClient) {
    /** [companies] null reads in the user's own company scope. A model that cannot be read does not stop the others. */
    fun sync(models: List<String>, companies: List<Int>?) {
        for (model in models) {
            runCatching { OdooSearchHelper.searchRecords(client, model, "", 0, false, companies) }
        }
    }
}
