/*
 * Maps a numeric kind to a fixed set of files or folders under filesDir and deletes that set when
 * invoked. Kinds 1 to 3 delete plain files and report true when none of the listed files remains.
 * Kinds 5 to 12 delete folders recursively. Kinds 0, 4, 13 and 14 pass fixed names to
 * CreateScreen.deleteNamed. Any value outside 0 to 14, negatives included, falls to the myday
 * call.
 */
package outbox

import app.util.CreateScreen
import java.io.File

/**
 * Deletes one group of files or folders under [filesDir], picked by [kind], and returns
 * whether none of them is left.
 */
class LocalStorageReset(
    private val filesDir: File,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> CreateScreen.deleteNamed(filesDir, "drafts")
            // A missing file counts as success. Because map collects every result before all
            // checks them, one failed delete does not stop the remaining names from being tried.
            1 -> arrayOf("history.json")
                .map { name -> File(filesDir, name).let { file -> !file.exists() || file.delete() } }
                .all { it }
            2 -> arrayOf("plans.json")
                .map { name -> File(filesDir, name).let { file -> !file.exists() || file.delete() } }
                .all { it }
            3 -> arrayOf("calendar_log.json", "google_tasks_jobs.json")
                .map { name -> File(filesDir, name).let { file -> !file.exists() || file.delete() } }
                .all { it }
            4 -> CreateScreen.deleteNamed(filesDir, "attach")
            5 -> {
                val wpi = File(filesDir, "wpi")
                val plan = File(filesDir, "plan_plans")
                // Both folders are tried even if the first fails, since the results are gathered
                // before all combines them.
                listOf(wpi, plan)
                    .map { dir -> if (!dir.exists() || dir.deleteRecursively()) true else false }
                    .all { it }
            }
            6 -> {
                // deleteRecursively can remove part of the tree and still return false, and that
                // false is returned unchanged.
                val dir = File(filesDir, "calls")
                if (!dir.exists() || dir.deleteRecursively()) true else false
            }
            7 -> {
                val dir = File(filesDir, "design")
                if (!dir.exists() || dir.deleteRecursively()) true else false
            }
            8 -> {
                val dir = File(filesDir, "workspace")
                if (!dir.exists() || dir.deleteRecursively()) true else false
            }
            9 -> {
                val dir = File(filesDir, "perf_cache")
                if (!dir.exists() || dir.deleteRecursively()) true else false
            }
            10 -> {
                val dir = File(filesDir, "company")
                if (!dir.exists() || dir.deleteRecursively()) true else false
            }
            11 -> {
                val dir = File(filesDir, "context")
                if (!dir.exists() || dir.deleteRecursively()) true else false
            }
            12 -> {
                val dir = File(filesDir, "insights")
                if (!dir.exists() || dir.deleteRecursively()) true else false
            }
            13 -> CreateScreen.deleteNamed(filesDir, "outbox")
            // Kind 14 hands both queue names to a single call.
            14 -> CreateScreen.deleteNamed(
                filesDir,
                "queue",
                "queue_plans",
            )
            else -> CreateScreen.deleteNamed(filesDir, "myday")
        }
    }
}
