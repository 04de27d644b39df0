/*
 * Holds top-level function values behind UI actions: showing text in the floating overlay, writing
 * save plans to the server, logging save results to the history store, and building the daily
 * agenda digest. The digest signs the client in if needed and runs the enabled loaders in parallel
 * into shared lists and buckets. When dismissals are on, it then attaches record details and drops
 * the items dismissed for the day.
 */
package app.ui

import agenda.ActivityLoader
import agenda.AgendaBuilder
import app.velmelor.DailySummary as AgendaDigest
import app.velmelor.ActivityItem as AgendaItem
import app.velmelor.PrefsHolder as AgendaSettings
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import com.synoria.capture.service.OverlayService
import dismiss.DismissPeriod
import dismiss.Dismissals
import dismiss.RecordLookup
import outbox.HistoryEntry
import outbox.HistoryStore.Companion.shared as HistoryLog
import history.SaveEvent
import home.AgendaJob
import app.calls.OverlayAction
import java.time.Instant
import java.time.ZoneId
import java.util.ArrayList
import java.util.HashMap
import app.tasks2.OdooModels as InstalledModules
import app.capture.model.PlanStore as FileSource
import app.capture.model.OdooClient
import app.capture.model.ApiException as OdooError
import odoo.ParallelRunner
import odoo.PlanCallback
import odoo.PlanWriter
import odoo.SavePlan
import overlay.OverlayBus
import planner.TaskAgendaLoader
import util.Flags
import util.TimeZones

/**
 * Takes a context, an optional name and the text to show, and returns Unit on both branches, so a
 * caller cannot tell whether the text was posted or the user was sent to grant the permission.
 */
val openOverlay =
    { c: Context, name: String?, text: String ->
        c.apply {
            if (!Settings.canDrawOverlays(this)) {
                Toast
                    .makeText(this, "Allow \"Display over other apps\" first (Home -> Setup).", Toast.LENGTH_LONG)
                    .show()
                // The new-task flag is needed because the context may not be an activity; the
                // settings screen opens for this app's own package.
                startActivity(
                    Intent(
                        "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:$packageName"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } else {
                if (!OverlayBus.isRunning()) {
                    startForegroundService(Intent(this, OverlayService::class.java))
                }
                OverlayBus.post(
                    OverlayAction(
                        3,
                        text,
                        name,
                    ),
                )
            }
        }
        Unit
    }

/**
 * Passes the client, plan and file source straight to PlanWriter.write with a fresh
 * PlanCallback(0); the body is the same as createContact below.
 */
val createPartner =
    { contact: OdooClient, name: SavePlan, email: FileSource ->
        PlanWriter.write(
            contact,
            name,
            email,
            PlanCallback(0),
        )
    }

/**
 * runCatching swallows any failure while building or adding the entry, so logging a save never
 * throws to the caller. For example, status "saved" stores the fixed text "saved in the
 * background", any other status stores event.message, and a null subject is stored as an empty
 * string.
 */
val recordDiagnostic =
    { event: SaveEvent, status: String, subject: String? ->
        runCatching {
            HistoryLog.add(
                HistoryEntry(
                    0,
                    System.currentTimeMillis(),
                    event.account().name,
                    event.title,
                    status,
                    subject.orEmpty(),
                    "saved in the background".takeIf { status == "saved" } ?: event.message,
                ),
            )
        }
        Unit
    }

val createContact =
    { api: OdooClient, plan: SavePlan, files: FileSource ->
        PlanWriter.write(
            api,
            plan,
            files,
            PlanCallback(0),
        )
    }

/**
 * Returns the digest for the day that referenceTimestampMs falls on. The zone comes from the "tz"
 * key of the client context and falls back to the system default when TimeZones.parse gives null.
 */
val buildAgendaDigest =
    { contact: OdooClient, account: AgendaSettings, referenceTimestampMs: Long ->
        val modules = InstalledModules()
        // a uid of 0 means the client has not signed in yet
        if (contact.uid == 0) {
            contact.login()
        }
        val uid = contact.uid
        val zone = TimeZones.parse(contact.context()["tz"]?.toString()) ?: ZoneId.systemDefault()
        val day = TimeZones.dayOf(Instant.ofEpochMilli(referenceTimestampMs), zone)
        val buckets = Array(3) { ArrayList<AgendaItem>() }
        val activities = ArrayList<AgendaItem>()
        val overdue = ArrayList<AgendaItem>()
        val upcoming = ArrayList<AgendaItem>()
        val tasks = ArrayList<AgendaItem>()
        val leads = ArrayList<AgendaItem>()
        val loaders = ArrayList<() -> Any?>()
        if (account.prefs.getBoolean("md_activities", true)) {
            // Each preference defaults to true when unset, and tasks and leads also need their
            // module flag in modules. The loaders fill the shared lists and the three buckets,
            // which are read only after runAll returns.
            loaders.add(ActivityLoader(modules, uid, day, contact, account, activities, overdue, upcoming, buckets))
        }
        if (account.prefs.getBoolean("md_tasks", true) && Flags.isSet(modules.tasks)) {
            loaders.add(TaskAgendaLoader(modules, uid, day, contact, account, tasks, buckets))
        }
        if (account.prefs.getBoolean("md_leads", true) && Flags.isSet(modules.leads)) {
            loaders.add(AgendaJob(modules, uid, day, contact, leads, buckets, 2))
        }
        ParallelRunner.runAll(loaders, true)
        if (Dismissals.isEnabled()) {
            // Only items from other models with a positive record id are looked up. For example, a
            // "crm.lead" item with recordId 7 joins the "crm.lead" group, while a "mail.activity"
            // item or one with recordId 0 is skipped.
            val byModel =
                (activities + overdue + upcoming)
                    .filter { it.model != "mail.activity" && it.recordId > 0 }
                    .groupBy { it.model }
            val details = HashMap<String, Map<*, *>>()
            for ((model, items) in byModel) {
                // a failed lookup leaves the model without details unless its error code is in the fatal set
                details[model] =
                    try {
                        RecordLookup.fetch(contact, model, items.map { it.recordId })
                    } catch (e: OdooError) {
                        if (AgendaBuilder.fatalCodes.contains(e.code)) {
                            // Rethrowing here aborts the whole digest, not just this model.
                            throw e
                        }
                        emptyMap<Any, Any>()
                    }
            }
            AgendaBuilder.attach(details, activities)
            AgendaBuilder.attach(details, overdue)
            AgendaBuilder.attach(details, upcoming)
            val dismissed = Dismissals.store?.forPeriod(DismissPeriod.DAY)?.let { it.ids().toSet() }
            if (dismissed != null) {
                for (list in listOf(activities, overdue, upcoming)) {
                    list.removeAll(DismissFilter(dismissed, 1))
                }
            }
        }
        val all = ArrayList<AgendaItem>()
        for (i in 0 until 3) {
            // all joins the buckets in index order 0, 1, 2, so bucket 0's items come first.
            all.addAll(buckets[i])
        }
        AgendaDigest(
            referenceTimestampMs,
            zone.id,
            day.date.toString(),
            activities,
            overdue,
            upcoming,
            tasks,
            leads,
            all,
        )
    }
