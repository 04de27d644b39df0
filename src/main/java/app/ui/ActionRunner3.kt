package app.ui

import android.view.View
import android.widget.LinearLayout
import app.assist.state.OverlayPanel
import app.capture.model.ApiException
import app.company.CompanyRefresher
import app.dispatch.FormPanel
import app.func.Task
import app.health2.HealthCheckFragment
import app.media.UiHelpers
import app.odoo.model.Currency
import app.ui.OdooSession
import app.ui3.BottomSheetLayout
import app.ui3.LabeledEditField
import app.ui3.PanelDismisser
import app.ui3.ScreenRoot
import app.ui3.SegmentedControl
import app.ui3.ToneChipView
import app.ui3.linearParams
import app.ui3.showDefaultBottomSheet
import app.util.ButtonFactory
import app.util.ExternalOpener
import app.util.UrlRouter
import com.synoria.capture.assist.AssistCapture
import com.synoria.capture.assist.AssistWatch
import app.feedback.SoundFeedback
import app.feedback.CheckmarkView as SuccessCheckView
import device.DeviceUtils
import device.GuideRunResult
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import overlay.AssistOverlay

/**
 * ActionRunner's kinds that nothing builds and that stay here (0, 1, 4, 5, 18 (only ActionTask 18, itself unbuilt), 24),
 * moved here as they were: FormPanel's evaluator/actions, StagePicker2, TagChipGroup.onSelectionChanged,
 * OverlayPanel.headerPhone and HealthFix's FixKind exist nowhere. Kinds 6, 15, 19 and 27 are back in ActionRunner.
 */
class ActionRunner3(private val first: Any?, private val kind: Int, private val second: Any?) : Task<Any> {

    @Suppress("UNCHECKED_CAST")
    override fun execute(): Any {
        // Every branch returns Unit except 4, which returns a Boolean.
        when (kind) {
            0 -> {
                val c = first as FormPanel
                val d1 = second as app.rules.Fired
                val ev = c.evaluator
                val kept = ev.undoRule(d1.ruleId)
                // The note stays empty when the undo kept none of the user's own edits.
                val note = if (kept.isEmpty()) "" else
                    " Kept your own changes to ${kept.joinToString(", ")}."
                c.host.setTitle("Rule \"${ev.ruleName(d1.ruleId)}\" undone.$note")
                // Render runs before onChange, so listeners see the panel already updated.
                c.render()
                c.onChange()
            }
            1 -> {
                val c = first as FormPanel
                val d1 = second as app.rules.SuggestOutput
                c.actions.run(d1.action)
            }
            4 -> {
                val c = first as app.capture.model.IdNameRecord
                val d1 = second as StagePicker2
                return d1.selected?.recordId == c.recordId
            }
            5 -> {
                val c = first as TagChipGroup
                val d1 = second as String
                if (c.enabled) {
                    // Tapping toggles the tag in or out of the selection. When disabled, the
                    // selection and chips stay as they are.
                    c.selected = if (c.selected.contains(d1)) c.selected - d1 else c.selected + d1
                    c.rebuildChips()
                    c.onSelectionChanged()
                }
            }
            24 -> {
                val c = first as OverlayPanel
                val d1 = second as View
                // Any exception from removing the view, such as when it was already removed, is
                // ignored.
                runCatching { c.headerPhone.removeView(d1) }
            }
            18 -> {
                val c = first as HealthCheckFragment
                val d1 = second as app.health.HealthFix
                when (d1.kind) {
                    app.health.FixKind.READ_ACCOUNTS -> {
                        c.host.setTitle("Reading your companies…")
                        // The title is set to the pending message first, and the callback replaces
                        // it with the result.
                        CompanyRefresher.refresh(true) { err ->
                            with(c) {
                                if (err == null) {
                                    host.setTitle("Accounts found.")
                                } else {
                                    host.setTitle("Read failed: ${err.message}")
                                }
                            }
                        }
                    }
                    app.health.FixKind.MANAGE_COMPANIES -> {
                        c.host.navigateTo(app.companies.CompanyPage())
                    }
                    app.health.FixKind.OPEN_SETUP_GUIDE -> {
                        c.host.navigateTo(SetupGuidePage(d1.guide))
                    }
                    app.health.FixKind.GRANT_NOTIFICATIONS -> {
                        PermissionUtils.requestPermissionsOrSettings(c.context, "android.permission.POST_NOTIFICATIONS")
                    }
                    app.health.FixKind.OPEN_ADBLOCK_URLS -> {
                        ExternalOpener.current?.open(c.context)
                    }
                    app.health.FixKind.TEST_CAPTURE -> {
                        c.host.setTitle("Testing…")
                        AssistCapture.request(c.context) { name ->
                            with(c) {
                                if (name == null) {
                                    host.setTitle("Test failed. Re-enable the bubble override in Setup.")
                                } else {
                                    host.setTitle("Test queued: \"$name\". Create a record from the pop-up of any other capture to save it to Odoo.")
                                }
                            }
                        }
                    }
                    app.health.FixKind.VERIFY_FILES_MODE -> {
                        c.host.setTitle("Open the pop-up of a capture and tap: WhatsApp files.")
                    }
                    app.health.FixKind.GRANT_CAPTURE_PERMISSIONS -> {
                        PermissionUtils.requestPermissionsOrSettings(
                            c.context,
                            *CapturePermissions.required.toTypedArray()
                        )
                    }
                    app.health.FixKind.OPEN_PHONE_SETTINGS -> {
                        PhoneSetup.openSetup(c.context)
                    }
                    app.health.FixKind.OVERLAY_PERMISSION -> {
                        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an
                        // Activity.
                        c.context.startActivity(
                            android.content.Intent(
                                android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                android.net.Uri.parse("package:${c.context.packageName}")
                            ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                    app.health.FixKind.OPEN_BATTERY_GUIDE -> {
                        c.host.navigateTo(SetupGuidePage(device.HealthGuide.BATTERY))
                    }
                    app.health.FixKind.ALLOW_BACKGROUND_ACTIVITY -> {
                        c.context.startActivity(
                            android.content.Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                android.net.Uri.parse("package:${c.context.packageName}")
                            ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                    app.health.FixKind.OPEN_CALENDAR_SETTINGS -> {
                        c.host.navigateTo(CalendarCheckScreen())
                    }
                    app.health.FixKind.RESTORE_OVERLAY_NOW -> {
                        AssistWatch.restoreNow(c.context)
                    }
                }
            }
            else -> throw IllegalArgumentException("kind $kind")
        }
        return Unit
    }
}
