package app.tasks2

/** The sign-in results under the names the Google Tasks set-up screen's connection test uses. */
internal typealias SignedIn = ConnectedAccount
internal typealias SignedOut = ConsentPending
internal typealias SignInBroken = SignInFailure

/** Whether the connection can be tested: signed in, not connected, or blocked by [SetupBlocked.error]. */
sealed class SetupState
object SetupReady : SetupState()
object SetupNotConnected : SetupState()
class SetupBlocked(val error: SignInError) : SetupState()

/** The outcome of "Test connection": the names of the task lists read, not connected, or the problem. */
sealed class TestResult
class TestPassed(val names: List<String>) : TestResult()
object TestNotConnected : TestResult()
class TestFailed(val error: SignInError) : TestResult()
