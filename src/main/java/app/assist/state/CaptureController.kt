/*
 * Holds the state of one screen capture and turns it into the assistant card. startCapture resets
 * every field, bumps generation and publishes a first CardState. onSnapshot turns an Odoo context
 * snapshot into a match decision, then loads a record, lists candidates or requests a suggestion.
 * openRecord and ensureFiles run work on the host scope and apply the result only while generation
 * is unchanged. refreshFiles and addSelectedFiles pair chat attachments with files listed from the
 * WhatsApp folder and import the chosen ones. adjustForm merges screen facts into the form and
 * blanks contact fields while confirmation is pending.
 */
package app.assist.state

import android.content.ClipboardManager
import app.address.Extraction
import app.address.FieldOrigins
import app.capture.model.AttachmentLimits
import app.capture.model.SessionManager
import app.core.AppLog
import app.core.MatchDecision
import app.util.ContactMerger.mergeContactInfo
import app.dispatch.AppServices
import app.dispatch.OdooHelper2
import app.form.FormMode
import app.media.AttachVault
import app.media.AttachmentValidator
import app.media.MediaSource
import app.media.PendingAttachment
import app.media.PickKind
import app.media.buildDrafts
import app.odoo.sync.ContextSnapshot
import app.odoo.sync.CtxRecord
import app.odoo.sync.OdooRecordGateway
import app.odoo.sync.RecordKind
import app.form.AppSettings
import app.actions.MatchPanel
import java.time.ZoneId
import kotlinx.coroutines.launch

/**
 * Per-capture state and behaviour.
 */
internal class CaptureController internal constructor(
    val host: AppServices,
    val hostActions: OdooHelper2?,
) {
    // ---- service state ----------------------------------------------------
    var attached = false
    /**
     * Screen facts of the current capture. While this is null, most methods return at once.
     */
    var snapshot: ScreenFacts? = null
    var formState: Extraction? = null
    /**
     * Volatile, so a write from one thread is seen by readers on another. While it is false and
     * the facts need confirmation, adjustForm blanks contact fields and publishState reports
     * confirmState 1.
     */
    @Volatile var formDirty = false
    @Volatile var lastFormState: Extraction? = null
    /**
     * Incremented by every startCapture. Coroutines copy it at launch and drop their result once
     * it has moved on.
     */
    var generation = 0
    /**
     * Compared in milliseconds with clip timestamps in checkClipboard.
     */
    var captureTime = 0L
    /**
     * Set to 1 for a new capture. From 2 upward, the hints switch to their "Still no ..." wording.
     */
    var attemptCount = 0
    /**
     * Set by pickRecord. SeveralMatches clears it, and NoMatch clears it only when it was picked
     * automatically.
     */
    var pendingRecord: RecordFlags? = null
    var pendingMatch: FillOutcome? = null
    var busy = false
    var hintShown = false
    /**
     * Result of host.listChatFiles. It stays null until the listing finishes, and ensureFiles uses
     * that to choose between requesting and refreshing.
     */
    var filesGrant: PartnerLookupResult? = null
    var filesState: ValidationResult? = null
    var filesRequested = false
    val zone: ZoneId = ZoneId.systemDefault()
    var captureState: CardState = CardState()

    var shownItems: List<CtxRecord> = emptyList()
    var records: List<CtxRecord> = emptyList()
    /**
     * onSnapshot ignores any snapshot whose signature equals this one.
     */
    var lastSignature = ""
    var pasteText = "";
    /**
     * A page URL equal to this is hidden from the card by publishState and cleared from the form
     * by adjustForm.
     */
    var lastPaste = ""

    var items: List<ScreenEntry> = emptyList()
    var statusText = ""
    /**
     * Selected state of each offered file, keyed by file id. putIfAbsent keeps an earlier choice
     * across refreshes.
     */
    val shownFlags = LinkedHashMap<String, Boolean>()
    /**
     * Number of rows imported during this capture. It changes which error text refreshFiles shows.
     */
    var addedCount = 0
    var matchDone = false
    var matchedFiles = ArrayList<String>()

    // end state fields

    // ---- service methods --------------------------------------------------
    fun currentAppKind(): MediaSource =
        if (snapshot?.app == AppType.WHATSAPP_BUSINESS) MediaSource.WHATSAPP_BUSINESS else MediaSource.WHATSAPP

    /**
     * Runs only while attached and online, and skips a snapshot with an unchanged signature. It
     * decides a match only when not busy and no hint has been shown. Every snapshot that passes
     * these checks ends in publishState.
     */
    fun onSnapshot(snap: ContextSnapshot) {
        if (!attached || snap.offline) return
        // Example: uid 7, a lead form, 3 records and 2 partners give "7|LEAD|3/2". A snapshot
        // whose content changed but whose counts stayed the same is ignored.
        val sig = "${snap.uid}|${host.getRecordKind()?.name ?: ""}|${snap.records.size}/${snap.partners.size}"
        if (sig == lastSignature) return
        lastSignature = sig
        if (!busy && !hintShown) {
            val kind = host.getRecordKind()
            val ambiguous = snap.ambiguous
            val partners = snap.partners
            // A stale snapshot always ends in NoMatch.
            val decision: MatchDecision = if (!snap.isStale()) {
                val reachable = partners.filter { "phone" in it.matchedBy || "email" in it.matchedBy }
                if (kind != null && kind != RecordKind.PARTNER) {
                    // On a form of a non-partner kind, only active records of that same kind are
                    // tried first.
                    var sameKind = snap.records.filter { it.kind == kind && it.open }
                    val reachableSame = sameKind.filter { "phone" in it.matchedBy || "email" in it.matchedBy }
                    // Prefer the records that were matched by phone or e-mail.
                    if (reachableSame.isNotEmpty()) sameKind = reachableSame
                    when {
                        // Example: two leads, one matched by phone, and no ambiguity. sameKind
                        // narrows to that one lead, which gives SingleMatch with the reachable
                        // flag true.
                        sameKind.size == 1 && ambiguous.isEmpty() ->
                            SingleMatch(sameKind[0], reachableSame.isNotEmpty())
                        // Any ambiguity turns a lone record into SeveralMatches. Candidate lists
                        // here are capped at eight.
                        sameKind.size > 1 || sameKind.size == 1 && ambiguous.isNotEmpty() ->
                            SeveralMatches(sameKind.take(8))
                        // With no records of the kind, a partner is suggested, preferring one
                        // matched by phone or e-mail.
                        reachable.isNotEmpty() -> SuggestedMatch(reachable.first())
                        partners.isNotEmpty() -> SuggestedMatch(partners.first())
                        else -> NoMatch
                    }
                } else if (reachable.isNotEmpty()) {
                    // On a partner form or with no form, only partners matched by phone or e-mail
                    // count. Any others lead to NoMatch.
                    if (reachable.size == 1 && ambiguous.isEmpty()) SingleMatch(reachable[0], true)
                    else SeveralMatches(reachable)
                } else {
                    NoMatch
                }
            } else {
                NoMatch
            }
            AppLog.sink?.write(
                "capture_match decision=${decision::class.simpleName} recs=${snap.records.size}" +
                    " partners=${snap.partners.size} amb=${snap.ambiguous.size}" +
                    " formKind=${host.getRecordKind()} edited=${host.bridge.service.isFormEdited()}"
            )
            when (decision) {
                NoMatch -> {
                    records = emptyList()
                    if (pendingRecord?.auto == true) pendingRecord = null
                }
                is SingleMatch -> {
                    records = emptyList()
                    // With a form open, the record is only listed for the user. Without one, it is
                    // picked and loaded automatically.
                    if (host.hasOpenForm()) {
                        records = listOf(decision.record)
                    } else {
                        pickRecord(decision.record, true)
                    }
                }
                is SeveralMatches -> {
                    records = decision.records
                    // Several candidates cancel any record picked earlier.
                    pendingRecord = null
                }
                is SuggestedMatch -> {
                    records = emptyList()
                    // A suggestion only requests a fill, with no record flags, and is not loaded
                    // into the form.
                    openRecord(decision.record, null, false)
                }
                else -> throw NoWhenBranchMatchedException()
            }
        }
        publishState()
    }

    /**
     * Offers the first clipboard item as a "Paste link" chip when it is a new URL. Any exception
     * while reading the clipboard yields null through runCatching.
     */
    fun checkClipboard() {
        val snap = snapshot ?: return
        val service = host.bridge.service
        val entry = runCatching<ClipEntry?> {
            val manager = service.context.getSystemService("clipboard") as ClipboardManager
            val clip = manager.primaryClip?.takeIf { it.itemCount > 0 } ?: return@runCatching null
            val text = clip.getItemAt(0).coerceToText(service.context)?.toString().orEmpty().trim()
            // Only a single short line can be a link.
            if (text.isEmpty() || text.length > 2000 || '\n' in text) return@runCatching null
            ClipEntry(time = clip.description?.timestamp ?: 0L, text = text)
        }.getOrNull()
        if (entry != null) {
            val url = LinkUtils.normalizeUrl(entry.text, false)
            // The URL must differ, ignoring case, from the page's own source URL and must differ
            // from the last pasted link.
            if (url.isNotEmpty() && !url.equals(snap.sourceUrl, ignoreCase = true) && url != lastPaste) {
                // Clips copied more than ten minutes before the capture are ignored.
                val stale = entry.time in 1 until (captureTime - 10 * 60_000)
                // Premium apps accept only URLs that parse as social links. Other apps accept any
                // URL.
                if (!stale && (SocialLinkParser.parseSocialLink(url) != null || !snap.app.isPremium)) {
                    pasteText = url
                    publishState()
                }
            }
        }
    }

    /**
     * Rebuilds filesState from filesGrant and the capture's image and document attachments.
     */
    fun refreshFiles() {
        if (snapshot == null) return
            val images = items.filter { it.kind == MediaKind.DOCUMENT || it.kind == MediaKind.IMAGE }
            if (images.isEmpty()) { filesState = null; return }
            val appK = currentAppKind()
            val g = filesGrant
            if (g == null) {
            } else if (!g.valid) {
                // A grant that is not valid turns the panel into an access request with no rows.
                filesState = ValidationResult(needsAccess = true, source = appK)
            } else if (g.message.isNotEmpty()) {
                filesState = ValidationResult(source = appK, message = g.message)
            } else {
                // Copies already imported are not offered again.
                val imported = host.bridge.service.files.store.entries().mapNotNull { it.hash }.toSet()
                val allMatches = CopyMatcher.findCopies(post = images, files = g.items,
                    nowMs = System.currentTimeMillis(), zone = zone)
                // Files whose id equals a stored entry hash are left out.
                val matches = allMatches.filter { it.file.media.ref !in imported }
                var missing = 0
                // A new match starts selected at position 80 for documents or 70 for images, or at
                // any position once matchDone is true. Example: an image at 75 is preselected, a
                // document at 75 is not.
                matches.forEach { m ->
                    shownFlags.putIfAbsent(m.file.media.ref,
                        m.position >= (if (m.attachment.kind == MediaKind.DOCUMENT) 80 else 70) || matchDone)
                }
                val rows = matches.map { FileRow(it, shownFlags[it.file.media.ref] == true) }
                // Each attachment is matched again on its own to count those with no copy at all.
                // This count ignores the imported filter.
                images.forEach { att ->
                    if (CopyMatcher.findCopies(listOf(att), g.items,
                            System.currentTimeMillis(), zone).isEmpty()) missing++
                }
                val err = when {
                    missing > 0 && (rows.isNotEmpty() || addedCount > 0) ->
                        (if (missing == 1) "1 file shown in the chat" else "$missing files shown in the chat") +
                            " could not be matched in the WhatsApp folder" +
                            " (open them in WhatsApp once, then tap Find Records again)."
                    // When nothing is left to offer but files were already added, no error is
                    // shown.
                    rows.isEmpty() && addedCount > 0 -> ""
                    rows.isEmpty() -> "Files shown in the chat were not found in the WhatsApp folder yet." +
                        " Open the file in WhatsApp once so it is saved on the phone, then tap Find Records again."
                    else -> ""
                }
                filesState = ValidationResult(source = appK, entries = rows, message = err, attachedCount = addedCount)
                AppLog.sink?.write("files_state rows=${rows.size} granted=${g.valid} listed=${g.items.size}")
            }
    }

    /**
     * Imports the rows marked selected. It does nothing when there is no files state or no row is
     * selected.
     */
    fun addSelectedFiles() {
        val selected = filesState?.entries?.filter { it.selected } ?: return
        if (selected.isEmpty()) return
        val targets = selected.map { it.match.file }
        val service = host.bridge.service
        // The source is decided from the first file's path only.
        val source = if (targets.firstOrNull()?.folder?.contains("Business", ignoreCase = true) == true)
            PickKind.WHATSAPP_BUSINESS else PickKind.WHATSAPP
        val prefs = AppSettings.settings.limits
        // The policy combines the settings' types, maximum count and blocked list with full media
        // access. importFiles calls check for each file.
        val policy = AttachmentValidator(AttachmentLimits(prefs.maxMb, prefs.allowedMime),
            AttachVault.isAudioAllowed(), prefs.extraBlockedExt.toSet())
        val results = buildDrafts(service.files.store, targets, source) { (it as PendingAttachment).let { f -> policy.validate(f.size, f.name, f.mime) } }
        val dups = results.count { it.inCapture && !it.alreadyThere }
        val rejected = results.count { it.alreadyThere }
        // Distinct messages are collected, and at most two go into the summary.
        val failed = results.filter { !it.inCapture }.map { it.message }.distinct()
        val summary = buildList {
            add(if (dups == 1) "1 file added." else "$dups files added.")
            if (rejected > 0) add("$rejected already there.")
            addAll(failed.take(2))
        }.joinToString(" ")
        // Counts selected rows, whatever each import result was.
        addedCount += selected.size
        // Added files drop out of the shown flags.
        selected.forEach { shownFlags.remove(it.match.file.media.ref) }
        service.showResult(summary)
        // Imported hashes are now in the store, so the refresh leaves those files out of the rows.
        refreshFiles()
        publishState()
    }

    /**
     * Computes the hint and link hint, then pushes a CardState. It does nothing without a
     * snapshot.
     */
    fun publishState() {
        val facts = snapshot ?: return
        val form = host.currentForm()
        val hasPhone = form.phones.isNotEmpty() ||
            facts.phones.any { it.type.rank <= NumberType.SUBJECT.rank }
        val hasEmail = form.emails.isNotEmpty() || facts.emails.isNotEmpty()
        val hasCompany = !(form.company.isBlank() && facts.company.isBlank())
        val hasRecord = pendingRecord != null || pendingMatch != null
        val waiting = attached && snapshot?.chatUnverified == true && !formDirty
        // No hint is built while confirmation is pending or while a record or fill is pending.
        val hint: AppServices? = if (waiting || hasRecord) null else {
            val attempts = attemptCount
            val kind = facts.kind
            // The first matching case wins. Group and chat-list screens come first, and a phone
            // plus an e-mail or company ends the search with no hint.
            when {
                kind == ScreenKind.WA_GROUP_INFO -> AppServices(8, "This is a group",
                    "Open one person's contact info and tap Find Records again.")
                kind == ScreenKind.WA_CHAT_LIST -> AppServices(8, "This is the chat list",
                    "Open the customer's chat and tap Find Records there.")
                kind == ScreenKind.WA_GROUP_CHAT && !hasPhone -> AppServices(8, "Group chat",
                    "A group has no single customer. Open the person's own chat or contact info and tap Find Records again.")
                hasPhone && (hasEmail || hasCompany) -> null
                kind == ScreenKind.WA_CHAT_SAVED && !hasPhone -> AppServices(12,
                    if (attempts >= 2) "Still no number" else "Saved contact",
                    if (attempts >= 2) "No number on this screen either. Type it in, or add another screen."
                    else "Tap the contact's name at the top of the chat to open the profile, then tap Find Records again. The number is read from the profile and Odoo is searched for it; nothing to type.")
                // Applies to every screen except number chats, contact info and business profiles.
                kind != ScreenKind.WA_CHAT_NUMBER && kind != ScreenKind.WA_CONTACT_INFO &&
                    kind != ScreenKind.WA_BUSINESS_PROFILE -> when {
                    !hasPhone && !hasEmail ->
                        if (attempts >= 2) {
                            AppServices(12, "Still no phone or e-mail",
                                "None on these screens. Type them in, or add another screen.")
                        } else {
                            AppServices(12, "Missing details?",
                                if (!facts.app.isPremium && kind != ScreenKind.SOCIAL_PROFILE &&
                                    kind != ScreenKind.SOCIAL_POST)
                                    "No phone or e-mail on this screen. Open the contact or profile page and tap Find Records again. Both screens will be attached."
                                else "Missing details? Open the profile and tap Find Records again. Both screens will be attached.")
                        }
                    !hasCompany && kind == ScreenKind.SOCIAL_PROFILE && attempts < 2 ->
                        AppServices(12, "No company yet",
                            "Open the profile's About / Contact page and tap Find Records again. Both screens will be attached.")
                    else -> null
                }
                // Example: a phone-only WA_CHAT_NUMBER capture on its first attempt gets "Want
                // more details?". From attempt 2 on, it gets no hint.
                hasPhone && !hasEmail && !hasCompany && kind != ScreenKind.WA_CONTACT_INFO && attempts < 2 ->
                    AppServices(12, "Want more details?",
                        "Open the contact info and tap Find Records again for e-mail, company and address. Both screens will be attached.")
                else -> null
            }
        }
        val sourceUrl = if (facts.sourceUrl != lastPaste) facts.sourceUrl ?: "" else ""
        var linkHint = ""
        // The link hint appears only when there is neither a source URL nor a paste chip.
        if (sourceUrl.isEmpty() && pasteText.isEmpty()) {
            val kind = facts.kind
            val app = facts.app
            if ((kind == ScreenKind.SOCIAL_POST || app.isPremium && facts.kind != ScreenKind.SOCIAL_PROFILE) &&
                app != AppType.TELEGRAM) {
                linkHint = "This app did not share the link of what you are viewing. In the app tap Share, then Copy link, and come back: a \u201cPaste link\u201d chip appears here."
            }
        }
        // 0 means no confirmation is needed, 1 means waiting for an edit, and 2 means the form has
        // been edited.
        val confirmState = if (!facts.chatUnverified) 0 else if (formDirty) 2 else 1
        val st = CardState(
            candidates = shownItems,
            searching = statusText == "searching",
            noCandidates = statusText == "none" && shownItems.isEmpty(),
            matched = pendingRecord,
            choose = records,
            fill = pendingMatch,
            hint = hint,
            sourceUrl = sourceUrl,
            sourceHandle = facts.sourceHandle,
            pasteLink = pasteText,
            linkHint = linkHint,
            files = filesState,
            notes = facts.notes,
            profileCard = confirmState,
        )
        captureState = st
        // With no cardHost, the state is stored but not shown.
        host.cardHost?.panel?.show(st)
    }

    /**
     * Resets all capture state before anything is published. It then publishes, requests files and
     * checks the clipboard, and each of those steps may publish again.
     */
    fun startCapture(facts: ScreenFacts?, time: Long, sharedFile: String) {
        // Bumping the generation makes coroutines from the previous capture discard their results.
        generation++
        attached = facts != null
        snapshot = facts
        captureTime = time
        attemptCount = if (facts == null) 0 else 1
        shownItems = emptyList()
        pendingRecord = null
        records = emptyList()
        pendingMatch = null
        busy = false
        hintShown = false
        lastSignature = ""
        statusText = ""
        formDirty = false
        lastFormState = null
        pasteText = ""
        lastPaste = ""
        items = facts?.attachments ?: emptyList()
        filesGrant = null
        filesState = null
        shownFlags.clear()
        addedCount = 0
        filesRequested = false
        // Seeded with the shared file path when it is not blank.
        matchedFiles = ArrayList(listOfNotNull(if (sharedFile.isBlank()) null else sharedFile))
        formState = null
        captureState = CardState()
        val summary = if (facts == null) "none" else
            "app=${facts.app} kind=${facts.kind} atts=${facts.attachments.size} phones=${facts.phones.size}"
        AppLog.sink?.write("capture_facts $summary")
        // Without facts, an empty card is shown directly, because publishState would return early.
        if (facts == null) {
            host.cardHost?.panel?.show(captureState)
            return
        }
        hostActions?.onScreenCaptured(facts.packageName)
        publishState()
        ensureFiles(false)
        checkClipboard()
    }

    /** The records offered to choose between ([records]), as the match panel's pick clears them. */
    var matches: List<CtxRecord>
        get() = records
        set(value) { records = value }

    /** The match panel's pick of [record] ([pickRecord]; [replace] is the pick's auto flag). */
    fun attachRecord(record: CtxRecord, replace: Boolean) = pickRecord(record, replace)

    fun pickRecord(record: CtxRecord, auto: Boolean) {
        val kind = host.getRecordKind()
        // Maps the open form's kind to an Odoo model name. Any other kind maps to null.
        val model = when (kind) {
            RecordKind.LEAD -> "crm.lead"
            RecordKind.APPLICANT -> "hr.applicant"
            RecordKind.TICKET -> "helpdesk.ticket"
            RecordKind.PARTNER -> "res.partner"
            RecordKind.TASK -> "project.task"
            else -> null
        }
        // A record of the form's own model (or no open form) updates the form; others only add a note.
        val update = record.model == model || host.getRecordKind() == null
        host.bridge.service.loadRecord(record, if (update) FormMode.UPDATE else FormMode.NOTE)
        val flags = RecordFlags(record, update, auto)
        pendingRecord = flags
        openRecord(record, flags, true)
    }

    fun openRecord(record: CtxRecord, flags: RecordFlags?, auto: Boolean) {
        // When the session is not connected or throws, no gateway is created and no fill is
        // requested.
        val gateway = runCatching {
            if (SessionManager.getSettings().connected) OdooRecordGateway(SessionManager.client(), 6) else null
        }.getOrNull() ?: return
        // Copied before launch so a result that arrives after a new capture can be recognised.
        val gen = generation
        host.bridge.service.scope.launch(host.dispatcher) {
            val outcome = gateway.fill(record, flags, auto)
            // Results of an older capture are dropped.
            if (gen == generation) {
                pendingMatch = outcome
                publishState()
            }
        }
    }

    /**
     * Merges the screen facts into the form, then strips confirm-pending fields and a pasted
     * source URL, and finally applies any pending fill.
     */
    fun adjustForm(form: Extraction): Extraction {
        var result = mergeContactInfo(form, snapshot)
        // Keeps the merged form as it was before any blanking.
        lastFormState = result
        if (attached) {
            val facts = snapshot
            if (facts != null && facts.chatUnverified && !formDirty) {
                // Until the user edits, contact fields and their origins are cleared when the
                // facts need confirmation.
                result = result.copy(name = "", company = "", jobTitle = "", website = "",
                    emails = emptyList(), phones = emptyList(), origins = FieldOrigins())
            }
        }
        // Compared after normalising, so a form URL that only normalises to the pasted link is
        // cleared too.
        if (lastPaste.isNotEmpty() && LinkUtils.normalizeUrl(result.sourceUrl, false) == lastPaste) {
            result = result.copy(sourceUrl = "")
        }
        val fill = pendingMatch?.person
        if (attached && fill != null) {
            // The fill is applied on top of the merged and possibly blanked form.
            return ContactBuilder.buildContact(result, fill).extraction
        }
        return result
    }

    /** [adjustForm], as LoginRequest's Java body calls it. */
    fun process(form: Extraction): Extraction = adjustForm(form)

    /**
     * Works only for WhatsApp and WhatsApp Business captures. The folder listing is requested at
     * most once per capture.
     */
    fun ensureFiles(publish: Boolean) {
        val facts = snapshot ?: return
        val app = facts.app
        if (app != AppType.WHATSAPP && app != AppType.WHATSAPP_BUSINESS) return
        val images = items.filter { it.kind == MediaKind.DOCUMENT || it.kind == MediaKind.IMAGE }
        if (images.isEmpty()) {
            filesState = null
            if (publish) publishState()
            return
        }
        val appK = currentAppKind()
        // Once a grant exists, it refreshes and publishes whatever the publish argument says.
        if (filesGrant != null) {
            refreshFiles()
            publishState()
            return
        }
        if (!filesRequested) {
            filesRequested = true
            // A placeholder state with no rows is shown while the listing runs.
            filesState = ValidationResult(source = appK, loading = true)
            publishState()
            val gen = generation
            host.bridge.service.scope.launch(host.dispatcher) {
                val grant = host.listChatFiles(appK)
                // A grant that arrives after a new capture has started is dropped.
                if (gen == generation) {
                    filesGrant = grant
                    refreshFiles()
                    publishState()
                }
            }
        }
    }


    // ---- the capture review, under the names MatchPanel's 'Use screen's' (ActionDispatcher 14) uses
    /** The fill the review offers ([pendingMatch]). */
    var pending: FillOutcome?
        get() = pendingMatch
        set(value) { pendingMatch = value }
    /** The form's contact fields the review's suggestions go into. */
    val contactState: ContactState get() = ContactState(this)
    fun refresh() = publishState()

    /** The files card's state ([filesState]); its source is the chat app the picker opens. */
    val files: ValidationResult? get() = filesState

    // ---- RecordEditDispatcher's merge of a later screen into this capture
    /** Texts already merged into this capture; their keyed lines are dropped from later ones. */
    val earlierTexts = ArrayList<String>()
    var mergeCount = 0
    var current: ScreenFacts?
        get() = snapshot
        set(value) { snapshot = value }
    /** Takes the merged screen's title; null when nothing shows it. */
    var titleSink: TitleSink? = null
    var activities: List<ScreenEntry>
        get() = items
        set(value) { items = value }
    var lastSummaryKey: String? = null
    var typedText: String
        get() = pasteText
        set(value) { pasteText = value }
    /** After a merge: requests the files of the merged entries, publishing when [publish]. */
    fun notifyChanged(publish: Boolean) = ensureFiles(publish)

    fun interface TitleSink { fun update(title: String) }
}
