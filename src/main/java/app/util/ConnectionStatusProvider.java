/*
 * Works out the DisplayOptions for the active company session. A session that exists and has a
 * valid profile gives options built from that session. A missing session, or one without a valid
 * profile, gives default options, and so does any Throwable thrown along the way.
 */
package app.util;

import app.company.AccountSession;
import app.company.CompanyContext;
import app.ui.DisplayOptions;
import kotlin.Result.Failure;

public abstract class ConnectionStatusProvider {
    public static DisplayOptions status() {
        Object failure;
        try {
            AccountSession state = CompanyContext.activeState;
            AccountSession session = CompanyContext.activeState;
            if (session != null && session.hasValidProfile()) {
                // The second flag is the inverse of shouldRefetch, so a session that needs
                // refetching gets false there.
                failure = new DisplayOptions(true, !session.shouldRefetch());
            } else {
                failure = new DisplayOptions();
            }
        } catch (Throwable e) {
            // ExceptionUtils turns the error into a value, and a Failure is replaced by the
            // default options below.
            failure = ExceptionUtils.toFailure(e);
        }
        DisplayOptions fallback = new DisplayOptions();
        return (DisplayOptions)(failure instanceof Failure ? fallback : failure);
    }
}
