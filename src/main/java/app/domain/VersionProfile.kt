/*
 * Holds one profile's settings as immutable values; absentFields maps each key to a set of names,
 * and only notes has a default, an empty list.
 */
package app.domain

data class VersionProfile(
    val id: String,
    val version: OdooVersion?,
    val viewApi: ViewApi,
    val archDialect: ArchDialect,
    val onchange: OnchangeSpec,
    val recordUrl: RecordUrl,
    val hasNameGet: Boolean,
    val absentFields: Map<String, Set<String>>,
    val taskAssigneeField: String,
    val hasCandidateModel: Boolean,
    val userGroupsField: String,
    val externalApi: ExternalApi,
    val notes: List<String> = emptyList(),
    val readGroupApi: ReadGroupApi,
    val taskDeadlineIsDate: Boolean,
    val taskDoneByStage: Boolean
)
