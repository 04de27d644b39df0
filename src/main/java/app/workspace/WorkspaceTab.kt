package app.workspace

import app.session.SessionRecord

/** An open tab of the workspace: the record it shows by [recordKey], or the draft by [draftKey]. */
data class WorkspaceTab(
    val id: Int,
    val kind: TabKind,
    val title: String,
    val model: String?,
    val recordId: Int?,
    val recordKey: String?,
    val draftKey: String?,
    val subtitle: String?,
    val scrollY: Int,
    val badge: Int,
)

/** A new-record tab for the session's [record]. */
fun tabFor(record: SessionRecord): WorkspaceTab =
    WorkspaceTab(TabIds.nextId(), TabKind.NEW_RECORD, record.label, null, null, record.key, record.key, null, 0, 0)
