/*
 * Holds the in-app guide content as static data: an ordered list of sections, an ordered list of
 * topics, and a map from each topic's id to that topic. Each topic names its section with a key
 * string that matches one of the section keys, and the topics are listed grouped in the same order
 * as the sections. Most topics are built through the article helper, whose bit mask can replace
 * the step, note or keyword list with an empty one. The remaining topics call the TestScenario
 * constructor directly with the same seven arguments. The id map is filled once, during class
 * initialisation, from the topic list.
 */
package app.guide;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The guide content: its sections, its topics and the topics by id.
 */
public final class GuideTopics {

    /**
     * Eight sections in display order. The first constructor argument is the key that each topic's
     * second argument refers to, and Section drops the third (summary) argument. List.of returns
     * an unmodifiable list, so adding, removing or reordering sections means editing this literal.
     * A null element would make List.of throw a NullPointerException during class initialisation,
     * and the class could then not be used at all.
     */
    public static final List<Section> sections = List.of(
            new Section("start", "Start here", "What the app does and your first lead."),
            new Section("connect", "Connect & permissions", "Connect Odoo and allow the side rail and screen capture."),
            new Section("capture", "Capturing", "Tap Find Records, share, select text, paste, WhatsApp and e-mail."),
            new Section("form", "The form & saving", "Record types, defaults, quality check, review and results."),
            new Section("existing", "Existing records", "Duplicates, notes, attachments and updates."),
            new Section("navigate", "Search & navigation", "Command palette, Find Records, apps, recents and favourites."),
            new Section("settings", "Settings", "Every setting explained."),
            new Section("help", "Help & troubleshooting", "Fix problems, understand messages, privacy and FAQ."));

    /**
     * Fifty-two topics, grouped by section in the same order as the sections list above. Each
     * entry supplies, in order, the id, the section key, the title, a one-line summary, and then
     * the steps, notes and keywords lists. Topics built with new TestScenario pass all three lists
     * exactly as written, while those built with article also pass a mask. Nothing in this class
     * checks a topic's section key against the sections list, so a mistyped key would still be
     * stored here.
     */
    public static final List<TestScenario> articles = List.of(

            article("welcome", "start", "What Quick Capture does",
                    "Open the side rail over any app and tap Find Records or New lead. "
                            + "The app reads what is on the screen, fills an Odoo record for you "
                            + "(lead, applicant, ticket, task, activity, contact, meeting, note) "
                            + "and saves it - without leaving the app you are in.",
                    List.of(),
                    List.of(
                            "You always see the form and approve it before anything is saved.",
                            "It works with your own Odoo login, so Odoo's access rights apply exactly as in the Odoo web app.",
                            "Only Odoo 17 is supported. Nothing is sent anywhere except your own Odoo (and Anthropic, only if you switch AI on)."),
                    List.of("overview", "introduction", "what is", "lead", "odoo", "whatsapp", "solar"), 16),

            article("first-lead", "start", "Your first lead in 3 minutes",
                    "Connect, allow the button, capture a message, check and save.",
                    List.of(
                            "Open the app and connect Odoo (see Connect Odoo).",
                            "Allow Display over other apps and start Quick Capture; accept Android's screen-capture question.",
                            "Open any chat or e-mail and tap the purple +.",
                            "The pop-up shows the form already filled. Fix anything that is wrong.",
                            "Tap Save (or Review, then Confirm). Tap Open in Odoo to see the record."),
                    List.of(),
                    List.of("first", "start", "begin", "tutorial", "quick start"), 32),

            article("privacy", "start", "Privacy: what is read, stored and sent",
                    "Nothing is read until you tap Find Records. Data goes only to your own Odoo.",
                    List.of(),
                    List.of(
                            "Nothing is captured in the background. The screen is read only when you tap Find Records, share text, select text or paste.",
                            "Password fields are never read.",
                            "Screenshots stay in the app's private cache while a form needs them and are deleted afterwards; they are never put in the phone gallery.",
                            "Text and screenshots are sent only to the Odoo server you connected. If you switch AI extraction on, the screenshot and text also go to Anthropic with your own key; AI is off by default.",
                            "Recent records, favourites and settings stay on this phone; recents and favourites are stored encrypted.",
                            "Disconnect removes the saved login and the lists of that connection."),
                    List.of("privacy", "security", "safe", "data", "stored", "sent", "permission"), 16),

            new TestScenario("connect", "connect", "Connect Odoo (browser login)",
                    "Log in once in the app; no API key is needed.",
                    List.of(
                            "Open the app > Odoo connection.",
                            "Enter your Odoo address, e.g. https://mycompany.odoo.com (https is required).",
                            "Tap Connect with browser login and sign in on your normal Odoo login page.",
                            "The app shows Connected as <your name>. Tap Test connection to check."),
                    List.of("The login stays on this phone, encrypted. If it expires the form is kept and you are asked to log in again; saving then continues without duplicates."),
                    List.of("login", "connect", "odoo", "address", "url", "session")),

            new TestScenario("connect-key", "connect", "Connect with an API key instead",
                    "Create a key in Odoo and paste it into the app.",
                    List.of(
                            "In Odoo: your avatar > Preferences > Account Security > New API Key.",
                            "In the app: enter address, database, login and the key, then Save and Test connection."),
                    List.of("The key acts with your own access rights and is stored encrypted with the Android Keystore."),
                    List.of("api key", "key", "token", "database")),

            new TestScenario("overlay-permission", "connect", "Allow the side rail over other apps",
                    "Android calls it Display over other apps.",
                    List.of(
                            "Open the app and tap Allow next to Show the side rail over other apps.",
                            "Switch Allow display over other apps on.",
                            "Come back and tap Start."),
                    List.of("Quick Capture needs no accessibility service, no SMS and no notification access."),
                    List.of("overlay", "bubble", "plus", "button", "floating", "display over")),

            article("screen-capture", "connect", "Allow screen capture",
                    "Android asks every time the capture starts.",
                    List.of(),
                    List.of(
                            "When you tap Start, Android asks whether to record or cast your screen. Choose Entire screen if it offers a choice, so the side rail works in every app.",
                            "Nothing is recorded: one picture is taken when you tap Find Records, read on the phone, and then released. On Android 14 and newer the question can come back for each session.",
                            "If you refuse, you can still share text into the app, select text, paste, or type the details yourself."),
                    List.of("screen", "capture", "screenshot", "projection", "consent", "cast"), 16),

            article("tap-plus", "capture", "Tap Find Records: capture the screen",
                    "One tap reads the visible screen (OCR) and fills the form.",
                    List.of(),
                    List.of(
                            "Tap Find Records once on the chat, e-mail or web page you want to save. The pop-up opens over the same app.",
                            "Long-press + to reopen your last draft or start a blank form.",
                            "Drag + anywhere; it snaps to the edge. In Settings you can reset its position or hide it for an hour."),
                    List.of("tap", "plus", "ocr", "read", "screen", "capture"), 16),

            new TestScenario("share-text", "capture", "Share text or a file into the app",
                    "Use the Android Share button in any app.",
                    List.of(
                            "In the other app tap Share (or the share icon).",
                            "Choose Odoo Quick Capture.",
                            "The pop-up opens with the text, picture or file ready."),
                    List.of("Shared text is exact, including Gujarati and Hindi. Pictures are read with OCR and can be attached; PDFs and documents can be attached to a record (type and size limits are in Settings)."),
                    List.of("share", "send", "pdf", "file", "image", "attachment")),

            article("select-text", "capture", "Select text, then Add to Odoo or Find Records",
                    "Two entries appear in the text-selection toolbar of most apps.",
                    List.of(
                            "Long-press a word and select the text.",
                            "In the toolbar menu (three dots) choose Add to Odoo to create a record, or Find Records to search Odoo for it."),
                    List.of(), List.of(), 32 + 64),

            article("paste", "capture", "Copy a message, then paste",
                    "Android only lets an app read the clipboard while it is in front.",
                    List.of(
                            "Copy the message in WhatsApp or any app.",
                            "Open the pop-up and tap Use copied text."),
                    List.of(), List.of(), 32 + 64),

            article("blank-form", "capture", "Type it yourself (blank form)",
                    "No capture needed.",
                    List.of(
                            "Long-press + or open the palette and choose Blank form.",
                            "Fill the fields and Save."),
                    List.of(), List.of("manual", "blank"), 32),

            article("whatsapp", "capture", "WhatsApp chats and phone numbers",
                    "WhatsApp cannot be read by other apps directly, so use one of these.",
                    List.of(),
                    List.of(
                            "Tap Find Records while the chat is open: the visible messages and the number in the chat header are read.",
                            "Long-press a message > Copy, then paste it into the pop-up.",
                            "Export chat > Share to Quick Capture: the whole conversation is read and saved as notes.",
                            "If no number is found, open Contact info and tap Find Records again, or use Look in Odoo contacts to pick the number from an existing contact.",
                            "Group chats: confirm which person is the customer."),
                    List.of("whatsapp", "chat", "phone number", "group", "export"), 16),

            article("email", "capture", "E-mail: sender, subject, attachments",
                    "Select the mail text or capture the screen.",
                    List.of(),
                    List.of("The sender's address and the subject are found in the text. "
                            + "To attach a document, open it from Gmail or Outlook and share it to Quick Capture."),
                    List.of("gmail", "outlook", "mail", "email"), 16),

            article("indic", "capture", "Gujarati, Hindi and Hinglish text",
                    "Names, phones, dates and amounts are understood in all three.",
                    List.of(),
                    List.of(
                            "Text you share or select is read exactly. Screen capture reads Hindi on the phone; Gujarati from a picture is less exact - for important Gujarati text select it and share it.",
                            "Gujarati and Hindi digits are converted, so a phone number written in those digits becomes a normal phone number. Words like kal (tomorrow) are marked as unclear instead of guessed."),
                    List.of("gujarati", "hindi", "hinglish", "language"), 16),

            article("record-types", "form", "Record types",
                    "Lead, contact, applicant, task, to-do, ticket, activity, meeting, note, attachment.",
                    List.of(),
                    List.of(
                            "A star marks the types the app suggests for the text. Use Create as to switch type; your edits are kept unless you confirm.",
                            "Types that your Odoo does not have (app not installed) or your user may not create are greyed out with the reason. An administrator can hide types in Settings."),
                    List.of("lead", "contact", "applicant", "task", "ticket", "activity", "meeting", "note", "todo", "type", "complaint"), 16),

            article("fields", "form", "Fields, required fields and default values",
                    "Shaded fields were filled in automatically.",
                    List.of(),
                    List.of(
                            "Fields come from your Odoo's own form, including custom required fields. Required fields are marked and the first problem is shown at the top.",
                            "Values your administrator set as defaults (Settings > Adding records > Starting values) are marked default. Editing a field removes its shading."),
                    List.of("required", "default", "field", "form", "mandatory"), 16),

            article("quality", "form", "Quality check",
                    "Suggestions before you save: phone, e-mail, names, website, GST/PAN/PIN, amounts.",
                    List.of(),
                    List.of("Nothing is changed without your tap, and the check never blocks saving. "
                            + "Apply all safe fixes only changes formatting (for example +91 98765 43210, lower-case e-mail)."),
                    List.of("quality", "phone", "gst", "gstin", "pan", "check", "fix"), 16),

            article("smart-rules", "form", "Smart rules",
                    "Set priority, tags or a follow-up automatically from keywords or the source.",
                    List.of(),
                    List.of("Create rules in Settings. Each rule can be tested with sample text without "
                            + "calling Odoo. A rule never overwrites a field you typed, and you can undo each rule."),
                    List.of("rules", "automatic", "keyword", "priority"), 16),

            article("followup", "form", "Follow-up activity",
                    "Tick Follow-up to schedule a call or task together with the record.",
                    List.of(),
                    List.of("Pick a quick choice (Call tomorrow, Send quotation, Site visit, Follow up "
                            + "next week) or set the date yourself. It is assigned to you by default."),
                    List.of("follow up", "followup", "activity", "reminder", "call"), 16),

            article("review", "form", "Review before saving",
                    "A table shows exactly what will be written.",
                    List.of(),
                    List.of("With the review step on, Save shows every value, the source information and "
                            + "the attachments; Confirm creates the record once. An administrator can turn "
                            + "the review step off in Settings for one-tap saving."),
                    List.of("review", "preview", "confirm"), 16),

            article("result", "form", "After saving: result, retry, Open in Odoo",
                    "Each part of the save has its own line.",
                    List.of(),
                    List.of(
                            "Green = saved and checked. A red line (for example the follow-up) can be "
                                    + "retried on its own with Try again; the main record is never created twice.",
                            "If the connection drops during the save the result says unknown, and Try "
                                    + "again first checks Odoo before doing anything."),
                    List.of("retry", "try again", "result", "saved", "failed", "duplicate record"), 16),

            article("drafts", "form", "Drafts and the offline outbox",
                    "Nothing you typed is lost.",
                    List.of(),
                    List.of("Close with edits to keep a draft; long-press + to continue it. "
                            + "Saves that failed because you were offline wait in the outbox and are "
                            + "retried when the network is back; you can cancel them."),
                    List.of("draft", "offline", "outbox", "retry", "airplane"), 16),

            article("duplicates", "existing", "Already in Odoo: duplicates",
                    "The app looks for the same e-mail, phone, company or title while you type.",
                    List.of(),
                    List.of(
                            "A card lists up to five matches with three choices: Add as note to the existing record, Create new anyway, or Update the existing record.",
                            "Phone numbers match whatever the spacing: +91 98765-43210 finds 098765 43210. Archived records are listed but never selected for you."),
                    List.of("duplicate", "already", "same", "exists", "existing"), 16),

            article("add-note", "existing", "Add a note to an existing record",
                    "Log a note with the text and the screenshot on a chosen record.",
                    List.of(
                            "Choose Note (or Add as note on the duplicate card).",
                            "Pick the record with the search box.",
                            "Save."),
                    List.of(), List.of(), 32 + 64),

            article("attach", "existing", "Attach a file to an existing record",
                    "PDF, pictures, documents, spreadsheets.",
                    List.of(),
                    List.of("Programs and scripts (exe, bat, js, html ...) are always refused. The "
                            + "default limit is 5 MB per file and can be changed in Settings (never above 25 MB)."),
                    List.of(), 80),

            article("update", "existing", "Update an existing record",
                    "A table shows Now and New for each field; only ticked fields are written.",
                    List.of(),
                    List.of("Fields that are empty today and differ are ticked for you. Review, then Save."),
                    List.of(), 80),

            article("palette", "navigate", "Command palette",
                    "One search box for creating, apps and records.",
                    List.of(),
                    List.of(
                            "Open it from the home screen or the launcher shortcut. Scope chips: All, Create & actions, Apps, Records. You can also start with > (create), / (apps) or ? (records).",
                            "Press and hold a record to star it. Favourites and recent records are listed when the box is empty."),
                    List.of("palette", "command", "search", "shortcut", "quick"), 16),

            article("find-in-odoo", "navigate", "Find Records",
                    "Search by name, phone, e-mail, GST number or document number.",
                    List.of(),
                    List.of(
                            "The app works out what you typed: S00012 is a sales order, INV/2026/0001 an invoice, 24AAACC1206D1ZM a GST number (the checksum is checked), 98765 43210 a phone number.",
                            "Up to four kinds of records are searched at once; the list says which ones you cannot read or which app is missing. If Odoo is not reachable, your favourites and recents are still shown.",
                            "Select text in any app and choose Find Records in the selection menu to search for it directly."),
                    List.of("find", "search", "gst", "gstin", "invoice", "phone", "email", "document", "number"), 16),

            article("apps", "navigate", "Apps launcher",
                    "Open any Odoo app from the phone.",
                    List.of(),
                    List.of("The grid shows the apps of your Odoo (read from its menus), including " +
                            "custom apps. Pin up to 12, hide the rest, reorder them and add your own " +
                            "shortcuts in Settings > Apps. Refresh apps reads the menus again."),
                    List.of("apps", "launcher", "menu", "crm", "sales", "inventory", "open odoo"), 16),

            article("recents", "navigate", "Recents and favourites",
                    "The last 30 records you opened or created, and your stars.",
                    List.of(),
                    List.of("They belong to the Odoo you are connected to; connect to another "
                            + "database and they are gone. Clear them in Settings."),
                    List.of(), 80),

            article("queue", "navigate", "Lead queue",
                    "Collect many chats first, create all leads in one go.",
                    List.of(),
                    List.of("Add each chat to the queue, review the list, then create all selected "
                            + "leads. The same phone number is never created twice."),
                    List.of(), 80),

            article("myday", "navigate", "My day",
                    "Overdue and due-today activities, your tasks and leads without a next step.",
                    List.of(),
                    List.of("Open it from the home screen. Tap an item to open the record."),
                    List.of(), 80),

            article("set-defaults", "settings", "Defaults by name",
                    "Pre-fill fields the same way every time.",
                    List.of(),
                    List.of(
                            "Settings > Adding records > Starting values: choose a record type, tap Add a starting value, pick the field, then the value (Me, a choice from the list, Yes or No, Today or Tomorrow, or search Odoo for a record). The preview at the top shows what a new record will start as, and whether each value is yours or Odoo's own.",
                            "A name that does not exist in Odoo is reported, never guessed."),
                    List.of("default", "team", "salesperson", "sales team", "name"), 16),

            article("set-required", "settings", "Required fields (administrator)",
                    "Make extra fields mandatory.",
                    List.of(),
                    List.of("Settings > Adding records > Required fields and types: pick a record type, then switch Required on for the fields you want. The form then refuses to save without them and says, for example, \"Phone is needed.\"."),
                    List.of(), 80),

            article("set-allowed", "settings", "Allowed record types",
                    "Hide types your team should not use.",
                    List.of(),
                    List.of("Settings > Adding records > Required fields and types, last block: switch off the record types your team should not use. Odoo's own access rights still decide what is possible."),
                    List.of(), 80),

            article("set-attachments", "settings", "Attachment limits",
                    "Size and file types.",
                    List.of(),
                    List.of("Maximum size (1-25 MB), allowed types such as application/pdf or image/*, "
                            + "and extra blocked extensions. Programs, scripts, HTML and SVG are always blocked."),
                    List.of(), 80),

            article("set-privacy", "settings", "Privacy options",
                    "What goes into the record besides your text.",
                    List.of(),
                    List.of("Include source link; include source details (sender, subject, chat name); "
                            + "attach the screenshot automatically (off = offered but not attached); "
                            + "log note in the chatter; review step before saving."),
                    List.of(), 80),

            article("set-retention", "settings", "Retention",
                    "How long history, drafts and the queue are kept.",
                    List.of(),
                    List.of("History 1-365 days (default 90); drafts and queue 1-90 days (default 14). "
                            + "Older entries are removed at the next start."),
                    List.of(), 80),

            article("set-company", "settings", "Company",
                    "Which company new records are created in.",
                    List.of(),
                    List.of("Default is Odoo's current company. Choose another allowed company in "
                            + "Settings > Company; the saved record is checked afterwards."),
                    List.of(), 80),

            article("set-custom", "settings", "Custom record types",
                    "Administrator-approved extra models.",
                    List.of(),
                    List.of("Paste a JSON definition (id, model, label, fields). Entries that are invalid, "
                            + "or that point to system models, are refused with a message."),
                    List.of(), 80),

            article("set-search", "settings", "Search and recents",
                    "Models searched, auto-open, how many recents.",
                    List.of(),
                    List.of("Untick a model to stop searching it. Open a single match directly saves a "
                            + "tap. Recents to keep: 5-30."),
                    List.of(), 80),

            article("ts-login", "help", "Login problems",
                    "Logged out, wrong database or changed user.",
                    List.of(),
                    List.of(
                            "Logged out: tap Log in again; your form is kept and the save continues without a duplicate.",
                            "Different user: you logged in as someone else - nothing was saved. "
                                    + "Log in as the connected user or reconnect.",
                            "Wrong database: the name must be the database, not the company."),
                    List.of("login", "logged out", "session", "password", "database", "wrong"), 16),

            article("ts-permissions", "help", "Permissions and missing apps",
                    "Greyed types, No access, Not installed.",
                    List.of(),
                    List.of("The reason is written on the greyed item. Ask your Odoo administrator for "
                            + "the right or for the app. Company mismatch: the record went to another "
                            + "company - choose the right one in Settings > Company."),
                    List.of("permission", "access", "not installed", "company mismatch", "denied"), 16),

            article("ts-bubble", "help", "The side rail is not visible",
                    "Check these in order.",
                    List.of(
                            "Is Display over other apps allowed?",
                            "Is Quick Capture started (notification visible)?",
                            "Did you hide it for an hour in Settings?",
                            "Some phones stop background apps: allow Quick Capture to run in the background."),
                    List.of(), List.of(), 32 + 64),

            article("ts-blank", "help", "The captured picture is black",
                    "Some apps (banking, password managers) block screenshots.",
                    List.of(),
                    List.of("The app tells you when a screen blocks capture. Use Share, select text or "
                            + "paste instead; saving still works without a screenshot."),
                    List.of(), 80),

            article("ts-offline", "help", "Offline, timeouts and failed saves",
                    "Nothing is lost.",
                    List.of(),
                    List.of("The form stays open and can be retried. Pending saves are listed and retried "
                            + "when you are online again. Before retrying, the app checks whether Odoo "
                            + "already saved the record."),
                    List.of(), 80),

            article("ts-find", "help", "Find Records finds nothing",
                    "Check the kind of text and the models.",
                    List.of(),
                    List.of("Untick fewer models in Settings > Search. Phone numbers match the last "
                            + "digits in any spacing. Documents need the number (S00012). A model you "
                            + "cannot read is listed as No access."),
                    List.of(), 80),

            article("ts-apps", "help", "My app is missing, or a link opens the wrong page",
                    "Refresh and check.",
                    List.of(),
                    List.of("Open the palette and run Refresh apps. Apps that are not installed are "
                            + "hidden unless you switch Only installed off in Settings > Apps."),
                    List.of(), 80),

            article("errors", "help", "Error messages and reference codes",
                    "Each message says what to do next.",
                    List.of(),
                    List.of("A reference such as E-1A2B3C can be copied from the error card and sent to "
                            + "your administrator. No customer data is part of it."),
                    List.of(), 80),

            article("faq", "help", "Frequently asked questions",
                    "Short answers.",
                    List.of(),
                    List.of(
                            "Does it read my other apps? Only when you tap Find Records, share, select or paste.",
                            "Does it work offline? Capturing and forms do; saving waits for the network.",
                            "Which Odoo? Version 17 only.",
                            "Can two people use one phone? Disconnect first; recents and favourites belong to the connection."),
                    List.of(), 80),

            article("glossary", "help", "Glossary",
                    "Words used in the app.",
                    List.of(),
                    List.of("Lead: a possible sale. Applicant: a job candidate. Ticket: a customer "
                            + "complaint in Helpdesk. Activity: a scheduled call or to-do on a record. "
                            + "Chatter: the message area of an Odoo record. GSTIN: the 15-character "
                            + "Indian tax number."),
                    List.of(), 80));

    /**
     * Lookup of topics by id, filled by the static block below from the articles list. Because
     * this is a LinkedHashMap, iterating over it returns topics in list order rather than in hash
     * order. The field is final, but it can only be set from inside that block.
     */
    public static final LinkedHashMap<String, TestScenario> articlesByKey;

    static {
        // Java runs static initialisers in textual order, so this block must stay below the
        // articles declaration, where articles is already set. collectionSizeOrDefault returns the
        // list's size (52 here) because articles is a Collection; it falls back to 10 only for a
        // non-collection. mapCapacity then scales that count for the default 0.75 load factor: 52
        // / 0.75 + 1 gives 70, so all entries fit without the map resizing while it is being
        // filled.
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(articles, 10));
        // The floor of 16 is HashMap's default capacity. It only matters for 11 topics or fewer,
        // because mapCapacity returns less than 16 only for those counts (for example, 11 / 0.75 +
        // 1 truncates to 15, while 12 gives 17). A value of 70 passes through unchanged, and the
        // map rounds it up internally to the next power of two.
        LinkedHashMap<String, TestScenario> byId = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        // The loop walks the list in order, so the map's insertion order, and therefore its
        // iteration order, matches the articles list.
        for (TestScenario article : articles) {
            // Keys each topic by getId(). No id in the list is repeated, so the map holds one
            // entry per topic. If a repeated id were added, the later topic would replace the
            // earlier value but keep the earlier entry's position, and the map would then have
            // fewer entries than the list.
            byId.put(article.getId(), article);
        }
        // The field is assigned only after the loop finishes, so it never refers to a partly
        // filled map. The local variable is needed because a static final field may be assigned
        // exactly once, and the loop has to fill the map before that single assignment.
        articlesByKey = byId;
    }

    /**
     * Bits 16, 32 and 64 of {@code mask} replace the steps, the notes and the keywords
     * with an empty list.
     */
    public static TestScenario article(String id, String section, String title, String startItOut,
                                       List<String> youCanDoThis, List<String> thingsToKnow, List<String> words,
                                       int mask) {
        // Each bit is tested on its own with a bitwise AND, and bits other than 16, 32 and 64 are
        // ignored. For example, 80 = 64 + 16 empties the steps and keywords but keeps the notes,
        // and 96 = 64 + 32 empties the notes and keywords but keeps the steps. Every call in the
        // list above sets only bits whose list is already passed as List.of(), so no content is
        // lost; the only change is that the empty list object comes from Kotlin's emptyList. Any
        // list whose bit is clear is passed through unchanged.
        return new TestScenario(id, section, title, startItOut,
                (mask & 16) != 0 ? CollectionsKt.<String>emptyList() : youCanDoThis,
                (mask & 32) != 0 ? CollectionsKt.<String>emptyList() : thingsToKnow,
                (mask & 64) != 0 ? CollectionsKt.<String>emptyList() : words);
    }

    /**
     * The private constructor stops the class from being instantiated. All content is reached
     * through the static fields and the article helper.
     */
    private GuideTopics() {
    }
}
