package app.assist.state

import app.core.MatchDecision
import app.odoo.sync.CtxRecord

/** Nothing in Odoo matches the screen. */
object NoMatch : MatchDecision

/** One record matches; [reachable] when it matched by phone or e-mail. */
class SingleMatch(val record: CtxRecord, val reachable: Boolean) : MatchDecision

/** Several records match; the user picks one. */
class SeveralMatches(val records: List<CtxRecord>) : MatchDecision

/** No record of the form's kind, but this partner may be the person. */
class SuggestedMatch(val record: CtxRecord) : MatchDecision
