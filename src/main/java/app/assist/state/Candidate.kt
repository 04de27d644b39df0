package app.assist.state

import app.odoo.sync.CtxRecord

/** A record found for what is on screen, with how well it matches ([score], higher is better). */
class Candidate(val record: CtxRecord, val score: Int)
