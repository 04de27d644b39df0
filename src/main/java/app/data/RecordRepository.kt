package app.data

import app.capture.model.OdooClient

/** The records a screen reads and writes, through [client]. */
class RecordRepository(val client: OdooClient)
