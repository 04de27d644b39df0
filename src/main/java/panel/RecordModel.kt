package panel

import app.domain2.RecordSync
import app.ui.Navigator

/** A record loaded for the form with lines: the [record] and the [host] its pages open in. */
class RecordModel(val host: Navigator, val record: RecordSync)
