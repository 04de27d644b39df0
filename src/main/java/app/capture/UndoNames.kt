package app.capture

import app.rules.FailureBase
import app.rules.NetworkFailure
import app.rules.ParseFailure
import app.rules.ProbeResult
import app.rules.Success
import app.rules.ValidationFailure

// UndoService's outcomes under the names the undo bar reads (what each message of UndoService.undo says).
/** Any outcome of an undo; [FailureBase.message] is the text shown. */
typealias UndoResult = FailureBase
/** The record was deleted from Odoo. */
typealias Undone = Success
/** The record was already gone from Odoo. */
typealias AlreadyRemoved = ParseFailure
/** Odoo would not delete the record, so it was archived instead. */
typealias PartlyUndone = ValidationFailure
/** Refused: the record changed, is not ours, or the undo came too late; nothing was changed. */
typealias NotUndone = NetworkFailure
/** Odoo could not be reached or refused; the record may still be there. */
typealias UndoFailed = app.rules.UndoFailed
/** What an Undo tap carries out (UndoService.prepare's plan). */
typealias UndoRequest = ProbeResult
