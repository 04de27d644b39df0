package app.ui
import agenda.ActivityLoader
import agenda.AgendaBuilder
import agenda.AgendaDigest
import app.odoo.sync.AgendaItem
import agenda.AgendaSettings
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
import history.HistoryLog
import history.SaveEvent
import home.AgendaJob
import app.ui.OverlayAction
import java.time.Instant
import java.time.ZoneId
import java.util.ArrayList
import java.util.HashMap
import modules.InstalledModules
import app.ui.FileSource
import app.capture.model.OdooClient
import odoo.OdooError
import odoo.ParallelRunner
import odoo.PlanCallback
import odoo.PlanWriter
import odoo.SavePlan
import planner.TaskAgendaLoader
import util.Flags
import util.TimeZones

/**
 * ActionDispatcher.kt's save and diagnostic lambdas that nothing uses (createPartner,
 * recordDiagnostic, createContact), moved here as they were; their names (SavePlan, PlanWriter,
 * HistoryLog, ...) exist nowhere yet.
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

val recordDiagnostic =
    { event: SaveEvent, status: String, subject: String? ->
        runCatching {
            // A "saved" status logs fixed text instead of the event message. Any logging failure
            // is swallowed.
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
