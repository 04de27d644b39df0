/*
 * Runs one capture-card action, chosen by kind, against the CaptureController reached through the
 * match panel's listener. Several kinds change that controller's fields and then call publishState
 * so the change shows. Kinds 1 and 7 start a new record instead, and kinds 3 and 5 work on the
 * app's attachment picker.
 */
package app.actions

import app.assist.state.CardState
import app.assist.state.ScreenFacts
import app.assist.state.SocialLinkParser
import app.text2.StringUtils
import app.ui.ContactDataBuilder

class SessionAction(
    val owner: MatchPanel,
    val kind: Int,
) : () -> Any {
    override fun invoke(): Any {
        when (kind) {
            // Kind 0 removes the captured source link. The old URL is kept in lastPaste, and the
            // snapshot's sourceUrl and the error log's capturedUrl are blanked; with no snapshot,
            // nothing changes.
            0 -> (owner.listener.target as ScreenController).state.let { ctl ->
                ctl.snapshot?.let { snap ->
                    ctl.lastPaste = snap.sourceUrl
                    ctl.snapshot = snap.copy(sourceUrl = "")
                    ctl.host.handleError(ctl.host.getErrorLog().copy(capturedUrl = ""))
                    ctl.publishState()
                }
            }
            1 -> owner.listener.forceCreateNew()
            // Kind 2 applies pasted text as the source link, and empty text does nothing. The
            // parsed link's platform, with @ stripped, replaces sourceHandle only when it is
            // non-empty, so text with no recognised link keeps the earlier handle. A missing
            // snapshot starts from an empty ScreenFacts.
            2 -> (owner.listener.target as ScreenController).state.let { ctl ->
                val text = ctl.pasteText
                if (text.isNotEmpty()) {
                    val snap = ctl.snapshot ?: ScreenFacts()
                    val link = SocialLinkParser.parse(text)
                    val handle = link?.platform?.let { StringUtils.strip(it, "@") }
                    ctl.snapshot = snap.copy(
                        sourceUrl = text,
                        sourceHandle = handle?.ifEmpty(snap::sourceHandle) ?: snap.sourceHandle,
                    )
                    ctl.pasteText = ""
                    ctl.lastPaste = ""
                    ctl.host.handleError(
                        ctl.host.getErrorLog().copy(
                            capturedUrl = text,
                        )
                    )
                    ctl.publishState()
                }
            }
            // Kind 3 marks the attach UI active and opens its picker. The picker's source name
            // comes from the ordinal of the files' source, or of the current app kind when no
            // files are set. Ordinals 1 and 3 get their own names, and every other ordinal gets
            // the default.
            3 -> (owner.listener.target as ScreenController).state.let { ctl ->
                val src = ctl.files?.source ?: ctl.currentAppKind()
                val ctx = ctl.host.context as ContactDataBuilder
                ctx.owner.attach.let { ui ->
                    ui.active = true
                    val attach = ui
                    val idx = src.ordinal
                    attach.openFilePicker(
                        when (idx) {
                            1 -> "whatsapp_business"
                            3 -> "folder"
                            else -> "whatsapp"
                        }
                    )
                }
            }
            4 -> (owner.listener.target as ScreenController).state.addSelectedFiles()
            5 -> ((((owner.listener.target as ScreenController).state.host.context as ContactDataBuilder).owner)).let { owner ->
                if (owner.activeOverlay != null) {
                    owner.attach.picker.refresh()
                }
            }
            // Kind 6 acts only when filesGrant is set: it marks matching done and passes that
            // value to handleError before publishing.
            6 -> (owner.listener.target as ScreenController).state.let { ctl ->
                ctl.filesGrant?.let { info ->
                    ctl.matchDone = true
                    ctl.host.handleError(info)
                    ctl.publishState()
                }
            }
            7 -> owner.listener.forceCreateNew()
            else -> (owner.listener.target as ScreenController).state.let { ctl ->
                ctl.records = emptyList()
                ctl.statusText = "dismissed"
                val c = ctl.captureState
                ctl.captureState = CardState(
                    records = ctl.records,
                    matched = c.matched,
                    showing = true,
                    fill = c.fill,
                    choose = c.choose,
                    hint = c.hint,
                    source = c.source,
                    sourceUrl = c.sourceUrl,
                    sourceHandle = c.sourceHandle,
                    pasteLink = c.pasteLink,
                    linkHint = c.linkHint,
                    files = c.files,
                    notes = c.notes,
                    statusLine = c.statusLine,
                )
                ctl.publishState()
            }
        }
        return Unit
    }
}
