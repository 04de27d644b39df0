package app.capture.model

/** Which of the Odoo [models] the user can use on the server of [client], asked at [time]. */
object CapsProbe {
    fun compute(client: OdooClient, models: ArrayList<String>, fields: Set<String>, time: Long): AccessResult {
        // One request per model, needing the modules ModelAccess knows for it.
        val requests = ArrayList(models.map { model ->
            CapabilityRequest(model, model, model, model, (ModelAccess.MODEL_GROUPS as Map<*, *>)[model] as? List<String> ?: emptyList())
        })
        return ModelAccess.buildAccessMap(client, requests, fields, time)
    }
}
