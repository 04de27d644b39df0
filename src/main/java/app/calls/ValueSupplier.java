/*
 * Supplies one value per classId from the parameterless a(): clock readings, values from
 * singletons, settings lookups, or side-effecting jobs that return Unit. Branches 12, 13, 19, 22
 * and 25 catch any Throwable and return an empty list, null or Unit instead of throwing. The other
 * branches let errors propagate to the caller.
 */
package app.calls;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import app.activity.ServerProbeKt;
import app.dispatch.AppServices;
import app.capture.model.ConnectionStatus;
import app.capture.model.SessionManager;
import app.company.CompanyContext;
import app.domain.ProbeResult;
import app.handover.HandoverViews;
import app.odoo.sync.ContextManager;
import app.reminder.ReminderStore;
import outbox.AppContainer;
import outbox.OutboxFlusher;

import com.synoria.capture.service.OverlayService;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

public final class ValueSupplier implements o5.a_2 {
    /**
     * Chooses the branch of a(). Each call for the same id runs the branch again rather than
     * reusing an earlier value.
     */
    public final int classId;

    public ValueSupplier(int i) {
        this.classId = i;
    }

    @Override
    public final Object a() {
        // Fallback for case 19, where a failure result is replaced by this null.
        Object obj = null;
        switch (this.classId) {
            // Cases 0, 23 and 24 all return the current company id.
            case 0:
                return CompanyContext.INSTANCE.getCompanyId();
            case 1: {
                LocalTime localTime = LocalTime.now();
                // Minutes since local midnight; at 14:30 this returns 14*60+30 = 870.
                return Integer.valueOf((localTime.getHour() * 60) + localTime.getMinute());
            }
            case 2: {
                CallerLabels callerLabels = CallerLabels.INSTANCE;
                long currentTimeMillis = System.currentTimeMillis();
                String label;
                // Reading and clearing happen under the CallerLabels lock, so two concurrent calls
                // cannot both receive the same number.
                synchronized (callerLabels) {
                    label = CallerLabels.INSTANCE.getLastRawNumber();
                    // a pending label is only handed out within two minutes
                    if (label == null || currentTimeMillis - CallerLabels.INSTANCE.getLastRawTimeMillis() > 120000L) {
                        label = null;
                    }
                    // The number is cleared even when it has expired or is null, so each stored
                    // number is handed out at most once.
                    CallerLabels.INSTANCE.setLastRawNumber(null);
                }
                return label;
            }
            case 3:
                return Long.valueOf(System.currentTimeMillis());
            case 4:
                return CallOverlayManager.getContactsSync();
            case 5:
                return CallOverlayManager.getCallStateMonitor();
            case 6:
                return LocalDate.now();
            case 7:
                // Returns Unit without any side effect.
                return kotlin.Unit.INSTANCE;
            case 8:
                // Cases 8 and 9 read the SessionManager singleton at call time, so later changes
                // show up on the next call.
                return SessionManager.instance.getState();
            case 9:
                return SessionManager.instance.getReadyStore();
            case 10: {
                Context appContext = AppContainer.appContext;
                // Flushes the outbox with the current outbox settings, and returns Unit rather
                // than any result of the flush.
                OutboxFlusher.Companion.flush(AppContainer.INSTANCE.getOutboxSettings());
                return kotlin.Unit.INSTANCE;
            }
            case 11: {
                File dir = AppServices.lazyDir();
                // Each call creates a new ReminderStore object over the same reminders.json file
                // in that directory.
                return new ReminderStore(new File(dir, "reminders.json"));
            }
            case 12: {
                Object empty = kotlin.collections.CollectionsKt.emptyList();
                Object items;
                try {
                    ContextManager manager = ContextManager.INSTANCE;
                    // Before initialisation, the empty list is returned without touching settings. An
                    // failure value is also replaced by the empty list.
                    if (manager.isReady()) {
                        // loadContextSettings is called again on every call of this branch.
                        items = manager.getSettings().loadContextSettings().getOwnNumbers();
                    } else {
                        items = empty;
                    }
                } catch (Throwable th) {
                    items = kotlin.ResultKt.createFailure(th);
                }
                return (List) (!(items instanceof kotlin.Result.Failure) ? items : empty);
            }
            case 13: {
                Object empty = kotlin.collections.CollectionsKt.emptyList();
                Object extraItems;
                try {
                    ContextManager manager = ContextManager.INSTANCE;
                    // This applies the same rule as case 12, but reads the own e-mails.
                    if (manager.isReady()) {
                        extraItems = manager.getSettings().loadContextSettings().getOwnEmails();
                    } else {
                        extraItems = empty;
                    }
                } catch (Throwable th) {
                    extraItems = kotlin.ResultKt.createFailure(th);
                }
                return (List) (!(extraItems instanceof kotlin.Result.Failure) ? extraItems : empty);
            }
            case 14:
                // The empty list, the same fallback that cases 12 and 13 use.
                return kotlin.collections.CollectionsKt.emptyList();
            case 15: {
                Handler mainHandler = HandoverViews.INSTANCE.getMainHandler();
                return kotlin.Unit.INSTANCE;
            }
            case 16:
                // The platform API level of the running device, boxed as an Integer.
                return Integer.valueOf(Build.VERSION.SDK_INT);
            case 17:
                return OverlayService.drainOutbox();
            case 18:
                return OverlayService.launchPendingWarmup();
            case 19: {
                Object probe;
                try {
                    ConnectionStatus status = SessionManager.instance.getSettings();
                    // Only a connected status with a non-null baseUrl is probed. Otherwise the
                    // result is null, and a failure value also becomes null.
                    if (!status.getConnected()) {
                        status = null;
                    }
                    if (status != null) {
                        String baseUrl = status.getBaseUrl();
                        if (baseUrl != null) {
                            probe = ServerProbeKt.probeServerVersion(baseUrl);
                        } else {
                            probe = null;
                        }
                    } else {
                        probe = null;
                    }
                } catch (Throwable th) {
                    probe = kotlin.ResultKt.createFailure(th);
                }
                return (ProbeResult) (!(probe instanceof kotlin.Result.Failure) ? probe : obj);
            }
            case 20:
                return Long.valueOf(System.currentTimeMillis());
            case 21:
                return Long.valueOf(System.currentTimeMillis());
            case 22: {
                ContextManager manager = ContextManager.INSTANCE;
                try {
                    // reset runs before refresh. If reset throws, refresh is skipped, and an error
                    // from either is caught and dropped, so Unit is returned regardless.
                    manager.reset();
                    manager.refresh();
                } catch (Throwable th) {
                    kotlin.ResultKt.createFailure(th);
                }
                return kotlin.Unit.INSTANCE;
            }
            case 23:
                return CompanyContext.INSTANCE.getCompanyId();
            case 24:
                return CompanyContext.INSTANCE.getCompanyId();
            case 25: {
                ContextManager manager = ContextManager.INSTANCE;
                try {
                    // Same error handling as case 22, but without the reset.
                    manager.refresh();
                } catch (Throwable th) {
                    kotlin.ResultKt.createFailure(th);
                }
                return kotlin.Unit.INSTANCE;
            }
            case 26:
                return Long.valueOf(System.currentTimeMillis());
            case 27:
                return Long.valueOf(System.currentTimeMillis());
            case 28:
                return CompanyContext.INSTANCE.isActive();
            default:
                // The default branch, like cases 3, 20, 21, 26 and 27, returns the current
                // wall-clock time in milliseconds.
                return Long.valueOf(System.currentTimeMillis());
        }
    }
}
