package app.ui

import android.content.Intent
import app.calls.DispatchRunnable
import app.media.FileQuery
import app.media.FolderScanner
import app.media.KindedRef
import app.media.MediaListViewModel
import app.media.PathResult
import app.menu.CaptureSuggestion
import app.profile.IndexedStore
import app.rules.RuleEvaluator
import app.tasks2.GoogleTasksHelper
import app.tasks2.SignInFailure
import app.util.ExceptionUtils
import com.synoria.capture.google.TasksConsentActivity
import common.CollectionUtils
import signin.SignInCallback
import signinclient.SignInClientBuilder
import text.font.NameSelection

/**
 * AsyncAction's kinds that nothing builds (0 HostActivity's suggestion, 3 the profile's IndexedStore),
 * moved here as they were.
 */
class AsyncAction2(

    val target: Any,

    val code: Int,

    val payload: Any?,

    val kind: Int

) : Runnable {

    /**
     * Same fields as the primary constructor, with payload and code taken in swapped order.
     */
    constructor(target: Any, payload: Any?, code: Int, kind: Int) : this(target, code, payload, kind)

    /**
     * kind selects the branch, and each branch casts target and payload to its own types, so code
     * and payload mean different things per kind.
     */
    override fun run() {

        when (kind) {

            0 -> {

                val host = target as HostActivity

                val id = payload as CaptureSuggestion

                val recordType = code

                try {

                    host.getServices().applySuggestion(id, recordType)

                } catch (e: Throwable) {

                    // Any failure from applySuggestion is turned into a failure value that is then
                    // dropped, so this runnable never throws for kind 0.
                    ExceptionUtils.toFailure(e)

                }

            }
            3 -> {

                val prefs = target as RuleEvaluator

                val index = code

                val value = payload

                (prefs.ruleSet as IndexedStore).put(index, value)

            }
            else -> throw IllegalArgumentException("kind $kind")

        }

    }

}
