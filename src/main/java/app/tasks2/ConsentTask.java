/*
 * Runs a sign-in attempt for the consent activity and hands the outcome back on the activity's UI
 * thread. Mode 0 calls the helper's signIn and sorts the result by its type into one of three
 * follow-up runnables. Any other mode shows a successful connection. A connected account is
 * reported by posting this class again in mode 1, so the success display comes from a second pass.
 */
package app.tasks2;

import com.synoria.capture.google.TasksConsentActivity;

public final class ConsentTask implements Runnable {

    public final int mode;

    public final TasksConsentActivity activity;

    public ConsentTask(TasksConsentActivity tasksConsentActivity, int mode) {
        this.mode = mode;
        this.activity = tasksConsentActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SignInResult googleTasksHelperCheckSignIn;
        switch (this.mode) {
            case 0:
                int flags = TasksConsentActivity.stateFlags;
                TasksConsentActivity tasksConsentActivity = this.activity;
                // signIn runs on whichever thread runs this task; only the three replies below go
                // through runOnUiThread.
                googleTasksHelperCheckSignIn = GoogleTasksHelper.INSTANCE.signIn(tasksConsentActivity);
                if (googleTasksHelperCheckSignIn instanceof ConnectedAccount) {
                    tasksConsentActivity.runOnUiThread(new ConsentTask(tasksConsentActivity, 1));
                } else if (googleTasksHelperCheckSignIn instanceof SignInFailure) {
                    tasksConsentActivity.runOnUiThread(new ActionRunnable(tasksConsentActivity, 0, (SignInFailure) googleTasksHelperCheckSignIn));
                } else {
                    if (!(googleTasksHelperCheckSignIn instanceof ConsentPending)) {
                        // A result of none of the three known types ends the task with this
                        // exception, and the activity gets no reply.
                        throw new error.UnknownStateException(0);
                    }
                    tasksConsentActivity.runOnUiThread(new ActionRunnable(tasksConsentActivity, 1, (ConsentPending) googleTasksHelperCheckSignIn));
                }
                break;
            default:
                int flagsDefault = TasksConsentActivity.stateFlags;
                this.activity.showConnectResult(true, null);
                break;
        }
    }
}
