/*
 * Runs one of several deferred jobs chosen by kind, casting the generic target, code and payload
 * to whatever that branch expects. Kind 0 stores a recent suggestion and kind 1 calls a search
 * view's callback. Kind 2 turns a sign-in result intent into a SignInResult and posts it to the UI
 * thread, and kind 3 forwards a value to a diagnostics callback. Kind 4 scans a folder and then
 * queues a new AsyncAction of kind 5 on the view model's main executor with the same request code.
 * Kind 5 applies that scan result only if the request is still the current one.
 */
package app.ui

import android.content.Intent
import androidx.profileinstaller.ProfileInstaller
import app.calls.DispatchRunnable
import app.media.FileQuery
import app.media.FolderScanner
import app.media.KindedRef
import app.media.MediaListViewModel
import app.media.PathResult
import app.menu.CaptureSuggestion
import app.rules.RuleEvaluator
import app.tasks2.GoogleTasksHelper
import app.tasks2.SignInFailure
import app.tasks2.SignInResult
import app.util.ExceptionUtils
import com.synoria.capture.google.TasksConsentActivity
import common.CollectionUtils
import signin.SignInCallback
import signinclient.SignInClientBuilder
import text.font.NameSelection

class AsyncAction(

    val target: Any,

    val code: Int,

    val payload: Any?,

    val kind: Int

) : Runnable {

    /**
     * Takes payload before code and passes both to the primary constructor in its order, so
     * callers of either form get the same object.
     */
    constructor(target: Any, payload: Any?, code: Int, kind: Int) : this(target, code, payload, kind)

    override fun run() {

        // The casts in each branch assume kind matches the target and payload types; a mismatch
        // throws ClassCastException from run.
        when (kind) {

            0 -> {

                val host = target as AppNavigator

                val id = payload as CaptureSuggestion

                val recordType = code

                try {

                    host.navRepository.addRecent(id, recordType)

                } catch (e: Throwable) {

                    // A failure while adding the recent entry is converted and its result
                    // discarded, so run returns normally.
                    ExceptionUtils.toFailure(e)

                }

            }

            1 -> {

                val view = target as TagSearchView

                val result = payload as String

                val position = code

                (view.onSearch as (String, Any?) -> Any?)(result, ResultBinder(position, view, result))

            }

            2 -> {

                val activity = target as TasksConsentActivity

                val requestCode = code

                val data = payload as Intent?

                val outcome: SignInResult = run {

                    var apiStatusCode: Int? = null

                    // A null intent skips parsing and falls through to the generic failure, with a
                    // null status code and both flags false.
                    if (data != null) {

                        try {

                            val result = SignInClientBuilder(activity, SignInCallback()).resultFromIntent(data)

                            val scopes = result.grantedScopes

                            val email = result.email

                            // Success requires a non-empty email and the tasks scope; an email
                            // with the scope missing, or the scope without an email, becomes a
                            // failure.
                            if (
                                !email.isNullOrEmpty() &&
                                scopes.contains("https://www.googleapis.com/auth/tasks")
                            ) {

                                return@run GoogleTasksHelper.resolveAccount(
                                    activity,
                                    result,
                                    GoogleTasksHelper.resolveAccountEmail(activity)
                                )

                            }

                            // Both flags are recomputed here so signInFailure can tell a missing
                            // identity apart from a missing tasks scope.
                            val hasIdentity = !email.isNullOrEmpty()

                            val grantedTasksScope =
                                scopes.contains("https://www.googleapis.com/auth/tasks")

                            val failure = GoogleTasksHelper.signInFailure(
                                requestCode,
                                null,
                                hasIdentity,
                                grantedTasksScope
                            )

                            return@run SignInFailure(failure.formatTitle(), failure)

                        } catch (e: IllegalStateException) {

                            // The exception message becomes the failure title, with a fixed prompt
                            // when the message is null; no failure details are attached.
                            return@run SignInFailure(
                                e.message
                                    ?: "Choose the Google account in settings.",
                                null
                            )

                        } catch (ex: Exception) {

                            // Any other exception only records an API status code, and control
                            // continues to the generic failure below.
                            apiStatusCode =
                                GoogleTasksHelper.findApiStatusCode(ex)

                        }

                    }

                    val failure = GoogleTasksHelper.signInFailure(
                        requestCode,
                        apiStatusCode,
                        false,
                        false
                    )

                    SignInFailure(failure.formatTitle(), failure)

                }

                // The outcome is handed to DispatchRunnable with code 29 so it is delivered on the
                // activity's UI thread.
                activity.runOnUiThread(
                    DispatchRunnable(outcome, 29, activity)
                )

            }

            3 -> {

                val prefs = target as RuleEvaluator

                // Here code is reused as the result index given to onResultReceived.
                val index = code

                val value = payload

                (prefs.secondary as ProfileInstaller.DiagnosticsCallback).onResultReceived(index, value)

            }

            4 -> {

                val vm = target as MediaListViewModel

                val folder = payload as KindedRef

                val myRequest = code

                // Any Exception, including a null label or uri hitting the non-null assertions,
                // yields a null result, which kind 5 reports as an unreadable folder.
                val result = try {

                    val options = vm.scanOptions

                    FolderScanner.scanFolders(
                        vm.source,
                        folder.label!!,
                        folder.uri!!,
                        FileQuery(
                            0L,
                            options.kinds,
                            options.pageSize,
                            options.interval,
                            options.delay,
                            options.limit,
                            options.includeHidden,
                            vm.zone
                        )
                    )

                } catch (e: Exception) {

                    null

                }

                // The request code travels along unchanged so the follow-up can compare it with
                // the view model's counter.
                vm.mainExecutor.execute(
                    AsyncAction(vm, myRequest, result, 5)
                )

            }

            else -> {

                val vm = target as MediaListViewModel

                // If requestCounter has moved past this code, a newer request exists and run
                // returns at once, without touching state or calling cancelLoad.
                val myRequest = code

                val result = payload as NameSelection?

                if (vm.requestCounter.get() != myRequest) return

                // Precedence is null first, then retryable, then success.
                if (result == null) {

                    vm.viewState = PathResult(
                        "The folder could not be read."
                    )

                } else if (result.retryable) {

                    // Uses the first reported error as the message, or the fixed withdrawal text
                    // when there is none.
                    vm.viewState = PathResult(
                        CollectionUtils.firstOrNull(result.errors)
                            ?: "Access to the folder was withdrawn."
                    )

                } else {

                    // On success the files replace the items, complete decides whether date
                    // headers show, and rebuildState derives the view state from both.
                    vm.items = result.files

                    vm.showDateHeaders = result.complete

                    vm.rebuildState()

                }

                // Runs after every branch that passes the request check, whether the outcome was
                // an error or a success.
                vm.cancelLoad()

            }

        }

    }

}
