package app.capture.actions

/**
 * The actions the selected-text sheet can offer. The order is part of the contract:
 * ResultDialogFactory picks each row's icon and tint by ordinal (0 bolt, 1-2 person, 3 and 6
 * check, 4 / 10 / 12 chat, 5 clock, 7 calendar, 8 edit, 9 paperclip, 11 and 13 tray, 14 grid,
 * 15 and 18 sparkle, 16 and 19 file, 17 search). The names the code uses are placed at the
 * ordinal whose icon fits them; 0 to 7 follow the capture types of OdooModels (lead, contact,
 * applicant, task, ticket, follow-up, to-do, meeting), whose tints match; the rest are named after
 * the step their icon shows.
 */
enum class SuggestionKind {
    NEW_LEAD,
    NEW_CONTACT,
    NEW_APPLICANT,
    NEW_TASK,
    NEW_TICKET,
    NEW_FOLLOW_UP,
    NEW_TODO,
    NEW_MEETING,
    UPDATE_EXISTING,
    ATTACH_TO_EXISTING,
    ADD_NOTE,
    SCHEDULE_ACTIVITY,
    WA_LEAD_FROM_CHAT,
    WA_QUEUE_CHAT,
    WA_PICK_CHATS,
    SUGGEST_REPLY,
    NEW_OTHER,
    FIND,
    SUGGEST_TYPE,
    OPEN_SHORTCUT,
}
