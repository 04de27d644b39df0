package app.model

import app.capture.model.OdooClient

/** The models a search reads, through [client]. */
class SearchModels(val client: OdooClient)
