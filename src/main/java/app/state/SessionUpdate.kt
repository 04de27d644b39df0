package app.state

import app.capture.model.OdooClient

/** The live session a store takes as its state; [reload] is passed through as the sender gives it. */
class SessionUpdate(val session: OdooClient, val reload: Boolean)
