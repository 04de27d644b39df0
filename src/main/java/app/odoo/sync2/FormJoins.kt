package app.odoo.sync2

import app.calls.CallSavePlan
import app.capture.model.FieldSpec
import app.capture.model.OdooErrors
import app.ui.ActivityHost2
import app.ui.DuplicateCheckPanel
import app.ui.FormField

// The names OdooAdapter reads, on the classes that hold them.

/** The form field a spec fills, by its key. */
internal val FieldSpec.name: String get() = id
internal val FieldSpec.extract get() = ex
internal val FieldSpec.prefillUser: Boolean get() = defaultMine

/** A non-forced set: a field the user touched keeps its value. */
internal fun FormField.show(value: Any?, force: Boolean) = setValue(value, force)
internal val FormField.edited: Boolean get() = touched
/** The value was filled in by the app, not typed. */
internal var FormField.autoFilled: Boolean
    get() = hasValue
    set(value) { hasValue = value }

/** The form-mode panel's schema, field views (key to FormField) and field environment. */
internal val DuplicateCheckPanel.schema: Any get() = scope
internal val DuplicateCheckPanel.controls: Any get() = fieldMap
internal val DuplicateCheckPanel.defaults: Any? get() = env

/** The signed-in user, as the form fields' environment gives it. */
internal fun ActivityHost2.currentUser() = client

/** The call sheet's notes and next activity. */
internal val CallSavePlan.calls get() = notes
internal val CallSavePlan.nextActivity get() = activity

internal fun OdooErrors.explain(raw: String?, code: String): String = describe(raw, code)

/** Fields hidden per model on top of Odoo's own access rights. */
internal class FieldRestrictions(val hiddenFields: Map<String, Set<String>>)

/**
 * The client keeps no such list: fields_get (readableFields) already leaves out what the user may
 * not read, so nothing more is hidden.
 */
internal val app.capture.model.OdooClient.accessRules: FieldRestrictions? get() = null

/*
 * The toolbar's menu callbacks under their decompiled names. appcompat keeps an ActionMenuView's
 * click listener (A) and menu callback (v) and a Toolbar's menu providers (H.d) to itself, and the
 * app sets no OdooAdapter on them: none is found there.
 */
internal val androidx.appcompat.widget.ActionMenuView.A: Any? get() = null
internal val androidx.appcompat.widget.ActionMenuView.v: f.l_2? get() = null
internal val androidx.appcompat.widget.Toolbar.H: ToolbarMenus get() = ToolbarMenus(java.util.concurrent.CopyOnWriteArrayList())

/** A toolbar's menu providers ([d]), asked in turn for a picked item. */
internal class ToolbarMenus(val d: java.util.concurrent.CopyOnWriteArrayList<androidx.fragment.app.u_2>)
