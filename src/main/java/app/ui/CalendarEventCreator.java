/*
 * Creates a calendar event from raw input as a coroutine body and boxes the outcome instead of
 * throwing. It logs the client in if needed and looks up a default activity for the screen's
 * linked record when there is one. It then builds a linked plan from the input, the values and
 * that activity, and runs it against a PlanStore over the given file. When the plan is eligible,
 * it normalizes the event's description, reads the event back for the current user and, if update
 * is set, adds it to the phone calendar. invoke copies every captured argument into a fresh
 * instance through create before running it.
 */
package app.ui;

import app.activity3.ActivityRepository;
import app.activity3.ActivityService;
import app.activity3.CalendarEvent;
import app.activity3.PlanNote;
import app.activity3.PlanResult;
import app.activity3.ServiceContainer;
import app.calls.CaptureController;
import app.capture.model.OdooClient;
import app.capture.model.PlanStore;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.Continuation;
import app.coroutines2.BinarySuspendLambda;
import kotlinx.coroutines.CoroutineScope;
import app.util.ExceptionUtils;
import kotlin.Triple;
import kotlin.Result.Failure;
import error.Results;
import kotlin.Unit;
import functions.SuspendFunction2;
import java.io.File;
import java.util.List;
import java.util.Map;

public final class CalendarEventCreator extends BinarySuspendLambda implements SuspendFunction2 {
    /**
     * Receiver passed to create, read back as the CoroutineScope for this run.
     */
    public Object result;
    public final Navigator screen;
    public final NewMeetingScreen params;
    public final String query;
    public final Object values;
    public final File file;
    public final boolean update;
    public final CaptureController session;
    public final ServiceContainer client;
    public final Object attendees;
    public final Object extras;

    /**
     * attendees and extras are kept as Object and cast back to List in create and invokeSuspend,
     * so callers must pass lists.
     */
    public CalendarEventCreator(Navigator screen, NewMeetingScreen params, String query, Map map, File file, boolean update, CaptureController session, ServiceContainer client, List attendees, List extras, Continuation completion) {
        super(completion);
        this.screen = screen;
        this.params = params;
        this.query = query;
        this.values = map;
        this.file = file;
        this.update = update;
        this.session = session;
        this.client = client;
        this.attendees = attendees;
        this.extras = extras;
    }

    @Override
    public final Continuation create(Continuation completion, Object receiver) {
        CalendarEventCreator creator = new CalendarEventCreator(this.screen, this.params, this.query, (Map)this.values, this.file, this.update, this.session, this.client, (List)this.attendees, (List)this.extras, completion);
        creator.result = receiver;
        return creator;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((CalendarEventCreator)this.create((Continuation)p2, p1)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineScope $this$withContext = (CoroutineScope) this.result;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // throwIfFailure runs before the try, so anything it throws escapes rather than being
        // boxed.
        ExceptionUtils.throwIfFailure(result);
        Navigator navigator = this.screen;
        NewMeetingScreen options = this.params;
        String rawInput = this.query;
        Object linked = this.values;
        File planFile = this.file;
        CaptureController wizard = this.session;
        ServiceContainer baseContext = this.client;

        Object tz = this.attendees;
        Object pickerResults = this.extras;

        Object outcome;
        try {
            OdooClient current = navigator.getClient();
            // A user id of 0 means authenticate runs first.
            if (current.getUserId() == 0) {
                current.authenticate();
            }
            ActivityRepository repo = new ActivityRepository(current);
            Triple link = options.linkedRecord;
            PlanNote note;
            // The linked record is a Triple whose second element is the model name and whose third
            // is the numeric record id. If the lookup fails, note is just null and planning
            // continues without a default activity.
            if (link != null) {
                Object defaults;
                try {
                    String linkedModel = (String) link.getSecond();
                    defaults = repo.getDefaultActivity(((Number) link.getThird()).intValue(), linkedModel);
                } catch (Throwable t2) {
                    defaults = ExceptionUtils.toFailure(t2);
                }
                note = (PlanNote) (defaults instanceof Failure ? null : defaults);
            } else {
                note = null;
            }
            PlanResult plan = ActivityService.runPlan(current, ActivityService.instance.buildLinkedPlan(rawInput, (Map) linked, current, note), new PlanStore(planFile));

            CalendarEvent eventInfo = null;
            Object additionalAttendees = null;
            // plan.count is used as the calendar.event record id for the description normalization
            // and the read-back.
            if (plan.isEligible()) {
                ActivityService.normalizeStoredField(current, "calendar.event", plan.count, "description");
                eventInfo = repo.getCalendarEvent(plan.count, repo.getCurrentUser());
                // Phone-calendar sync runs only when update is true; otherwise the third element
                // of the outcome stays null.
                if (this.update) {
                    additionalAttendees = NewMeetingScreen.addToPhoneCalendar(options, wizard, baseContext, current, repo, plan.count, (Map) linked, (List) tz, (List) pickerResults);
                }
            }
            // Outcome shape: Triple(plan, event or null, phone-calendar result or null). eventInfo
            // is null whenever the plan is not eligible.
            outcome = new Triple(plan, eventInfo, additionalAttendees);
        } catch (Throwable th) {
            outcome = ExceptionUtils.toFailure(th);
        }
        return Results.box(outcome);
    }

}
