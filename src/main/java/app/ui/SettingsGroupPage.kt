package app.ui

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import app.form.AppSettings
import app.form.FieldSpec
import app.form.SettingsData
import app.util.ModelMetadata

/**
 * One settings group (the "settings_group" screen extra): the group's main items, or with
 * [advanced] all of them, each opening its page; below them the default values kept for the
 * record type [groupId], which a tap edits or removes.
 */
internal class SettingsGroupPage(
    @JvmField val groupId: String,
    @JvmField val advanced: Boolean,
) : DetailPage() {

    /** The record type whose fields were added last. */
    var lastModel: String? = null

    /** A settings change picked in a field's menu; the next render applies it. */
    var pendingAction: ((Any?) -> Any?)? = null

    val navigator: Navigator get() = host

    fun host(): Navigator = host

    fun context(): Context = context

    override fun getTitle(): String =
        SettingsCatalog2.categories.firstOrNull { it.id == groupId }?.title ?: "Settings"

    override fun refresh() = render()

    fun render() {
        body.removeAllViews()
        pendingAction?.let { change ->
            pendingAction = null
            commit(change)
        }
        buildItems()
    }

    /** Fills the page: the group's items, then the defaults of its record type. */
    fun buildItems(): Any? {
        val kit = WidgetKit(context)
        val items = SettingsCatalog2.itemsIn(groupId, true) +
            if (advanced) SettingsCatalog2.itemsIn(groupId, false) else emptyList()
        for (item in items) body.addView(kit.createPreference(item.title, item.subtitle) { open(item) })
        // The other items wait behind "More": the same group again, advanced on.
        if (!advanced && SettingsCatalog2.itemsIn(groupId, false).isNotEmpty()) {
            body.addView(kit.createLinkRow("More") { RecordActionRunner(this, 8).a() })
        }
        val fields = ModelMetadata.fieldsFor(groupId, AppSettings.settings)
        if (fields.isEmpty()) return Unit
        addSubhead("Default values")
        val defaults = AppSettings.settings.defaultsFor(groupId)
        for (field in fields) {
            val value = defaults[field.key] ?: continue
            body.addView(kit.createPreference(field.label, value) { onFieldTapped(field) })
        }
        body.addView(kit.createLinkRow("Add a default") { Callback2(this, 8, ArrayList(fields)).invoke() })
        return Unit
    }

    /** Opens an item's own page ([SettingsPageFactory.pageFor]), else the settings search for it. */
    private fun open(item: SettingItem) {
        host.navigateTo(SettingsPageFactory.pageFor(item.id, host) ?: SettingsPage(item.title))
    }

    /** The menu of one field: change its default, or remove it. */
    fun onFieldTapped(field: FieldSpec) {
        AlertDialog.Builder(context).setTitle(field.label)
            .setItems(arrayOf("Change", "Remove"), SettingsDialogClickListener(field, this, SettingsCatalog2.categories.firstOrNull { it.id == groupId }))
            .setNegativeButton("Cancel", null).show()
    }

    /** Asks for the field's default: a pick from its options, or typed text. */
    fun editField(field: FieldSpec) {
        val builder = AlertDialog.Builder(context).setTitle(field.label)
        if (field.options.isNotEmpty()) {
            builder.setItems(field.options.map { it.first }.toTypedArray(), SettingsDialogClickListener(this, field, field.options))
        } else {
            val input = WidgetKit(context).createEditText(field.label, InputType.TYPE_CLASS_TEXT)
            input.setText(AppSettings.settings.defaultsFor(groupId)[field.key].orEmpty())
            builder.setView(input).setPositiveButton("Save", SettingsDialogClickListener(input, this, field, 0))
        }
        builder.setNegativeButton("Cancel", null).show()
    }

    /** Keeps [value] as the default of field [key] for this record type. */
    fun saveValue(key: String, value: String) {
        if (commit { s -> (s as SettingsData).copy(defaults = s.defaults + (groupId to s.defaultsFor(groupId) + (key to value))) }) {
            refresh()
        }
    }

    /** Applies a settings change; a rejected change shows its first problem and returns false. */
    fun commit(change: (Any?) -> Any?): Boolean {
        val response = AppSettings.updateSettings(change)
        if (!response.first) {
            host.setTitle(response.second.first())
            return false
        }
        return true
    }
}
