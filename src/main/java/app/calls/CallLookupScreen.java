/*
 * Shows one of two pages, picked by the constructor: what Odoo holds for a call's number, or a
 * timed speed check of the Odoo connection. refresh() empties the body and rebuilds it from the
 * shared fields result, errorMessage and arg, so changes to them appear only after another
 * refresh(). In the call mode, a first refresh without a result launches CallRecordsLookup on the
 * host scope and shows a spinner. Later refreshes draw a retry banner, an empty-state card or
 * grouped record rows. saveCallNote hands a description of the call to an external launcher or,
 * lacking one, to a host message.
 */
package app.calls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dispatch.LogHelper;
import app.media.UiHelpers;
import app.menu.ModelLabels;
import app.odoo.sync.CtxRecord;
import app.odoo.sync.RecordKind;
import app.settings2.CaptureHub;
import app.settings2.ShortcutRepository;
import app.shortcut2.ResolvedShortcut;
import app.ui.ActionDispatcher5;
import app.ui.DetailPage;
import app.ui.BlockLayout;
import app.ui3.SectionCard;
import app.ui3.RowGroupView;
import app.ui3.SettingsRow;
import app.ui3.StateFlag;
import app.ui3.TextStyle2;
import app.ui3.TextStyles;
import app.ui3.ThemedViews;
import app.ui3.Tone;
import app.ui3.ToneBanner;
import app.util.ButtonFactory;
import app.util.DesignSettings;
import app.util.ExceptionUtils;
import app.util.LoadingViews;
import app.util.UrlHandler;

import com.synoria.capture.R;
import com.synoria.capture.assist.TextHelpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CallLookupScreen extends DetailPage {
    // 0 = Odoo records for a call, 1 = speed check
    public final int mode;
    /**
     * In the call mode, true selects the pick-a-record-for-a-note variant: a different title and
     * subhead, and no trailing Create new button. In the speed-check mode, true means a
     * measurement is running, so an info banner replaces the results and the run button is hidden.
     */
    public boolean arg;
    /**
     * Call mode: an ArrayList of kotlin Pairs of RecordKind to a list of CtxRecord, or null before
     * any answer. Speed-check mode: the LogHelper of the last run, or null.
     */
    public Object result;
    /**
     * The call mode has three states: null means no lookup has started, empty means one is
     * running, and any other text is the failure shown in a retry banner. The speed-check mode
     * shows any non-null text as a muted footnote.
     */
    public String errorMessage;
    /**
     * Holds the CallRecord in the call mode and a main-looper Handler in the speed-check mode;
     * refresh and saveCallNote cast it to CallRecord, so those casts hold only in the call mode.
     */
    public final Object host2;

    /**
     * Speed-check mode; arg starts false and result null, so the first refresh shows only the
     * subhead and a Run the check button.
     */
    public CallLookupScreen() {
        super();
        this.mode = 1;
        this.host2 = new Handler(Looper.getMainLooper());
    }

    @Override
    public final String getTitle() {
        // The title depends on both mode and arg: the call mode gives Add call note on... when arg
        // is set and Odoo records otherwise, and every other mode gives Speed check.
        switch (this.mode) {
            case 0:
                if (this.arg) {
                    return "Add call note on...";
                }
                return "Odoo records";
            default:
                return "Speed check";
        }
    }

    @Override
    public final void refresh() {
        // Shared empty string, used as the fallback for a missing assignee, as the started marker
        // in errorMessage and as the empty typical-time suffix.
        String str = "";
        switch (this.mode) {
            case 0:
                // The body is rebuilt from scratch on each call, so views added by an earlier
                // refresh never pile up.
                getBody().removeAllViews();
                String number = ((CallRecord) this.host2).getNumber();
                // Without a number only the explanatory subhead is shown: no lookup is launched
                // and no buttons appear.
                if (number == null) {
                    addSubhead("This call has no number, so there is nothing to look up.");
                } else {
                    addSubhead(arg ? "Choose the record this call belongs to. A note with the call is added to it." : TextHelpers.concatThreeBuilder("Everything in Odoo for ", PhoneNumbers.formatNumber(number), ", by type."));
                    ArrayList groups = (ArrayList) this.result;
                    if (groups == null) {
                        if (this.errorMessage == null) {
                            getBody().addView(LoadingViews.createLoadingView(getContext(), 3), ThemedViews.createLayoutParams(0, 0, 7));
                            // an empty message marks a lookup that has been started
                            this.errorMessage = str;
                            // Launched only after errorMessage is marked, so a refresh that runs
                            // before the answer arrives takes the loading branch instead of
                            // launching a second lookup.
                            kotlinx.coroutines.BuildersKt.launch(getHost().getScope(), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new CallRecordsLookup(this, number));
                        } else if (this.errorMessage.isEmpty()) {
                            getBody().addView(LoadingViews.createLoadingView(getContext(), 3), ThemedViews.createLayoutParams(0, 0, 7));
                        } else {
                            ViewGroup body = getBody();
                            Context context = getContext();
                            // Try again is wired to TaskRunner variant 1 with this screen; the
                            // banner text is whatever non-empty errorMessage holds.
                            body.addView(new ToneBanner(context, Tone.Warning, "Could not ask Odoo", this.errorMessage, "Try again", new TaskRunner(1, this)), ThemedViews.createLayoutParams(0, 0, 7));
                        }
                    } else if (groups.isEmpty()) {
                        // An answer with no groups gets an empty-state card and a primary Create
                        // new button (TextActionLambda variant 0), shown whatever the value of
                        // arg.
                        ViewGroup body = getBody();
                        SectionCard notice = new SectionCard(getContext(), null);
                        notice.addRow(new BlockLayout(getContext(), R.drawable.ic_plus, "Nothing in Odoo for this number", "Create a record for it now; nothing is created until you tap.", null, null));
                        body.addView(notice, ThemedViews.createLayoutParams(0, 0, 7));
                        addSpacer(12);
                        getBody().addView(ButtonFactory.primaryLabelButton(getContext(), "Create new", null, new TextActionLambda(this, number, 0)), ThemedViews.createLayoutParams(0, 0, 7));
                    } else {
                        Iterator groupsIterator = groups.iterator();
                        while (groupsIterator.hasNext()) {
                            kotlin.Pair group = (kotlin.Pair) groupsIterator.next();
                            RecordKind kind = (RecordKind) group.getFirst();
                            List records = (List) group.getSecond();
                            // The header shows the kind label with the full record count, so
                            // eleven records give the label plus " (11)" even though only eight
                            // rows follow.
                            RowGroupView recordGroup = new RowGroupView(12, getContext(), kind.getLabel() + " (" + records.size() + ')', null);
                            // At most eight rows per kind; take returns the whole list when it is
                            // shorter.
                            for (CtxRecord record : (List<CtxRecord>) kotlin.collections.CollectionsKt.take(records, 8)) {
                                // Only the first assignee is shown; a record with none contributes
                                // the empty string, which the blank filter below then drops.
                                String assignee = (String) kotlin.collections.CollectionsKt.firstOrNull(record.getAssignees());
                                if (assignee == null) {
                                    assignee = str;
                                }
                                Iterable parts = kotlin.collections.CollectionsKt.listOf(new String[]{record.getSubtitle(), assignee, record.getCompanyName()});
                                ArrayList nonBlankParts = new ArrayList();
                                for (Object part : parts) {
                                    if (!kotlin.text.StringsKt.isBlank((String) part)) {
                                        nonBlankParts.add(part);
                                    }
                                }
                                // Blank parts are skipped before joining, so subtitle "Follow-up",
                                // no assignee and company "Acme" give "Follow-up · Acme"; limit -1
                                // means nothing is truncated.
                                String details = kotlin.collections.CollectionsKt.joinToString(nonBlankParts, " · ", "", "", -1, "...", null);
                                String modelLabel = ModelLabels.formatRecordTitle(record.getId(), record.getModel());
                                Context rowContext = getContext();
                                String title = TextHelpers.concatThreePlain(modelLabel, "  ", record.getTitle());
                                // When every part is blank the row gets no subtitle rather than an
                                // empty one.
                                String subtitle = kotlin.text.StringsKt.isBlank(details) ? null : details;
                                // Tapping a row dispatches ActionDispatcher variant 7 with this
                                // record.
                                SettingsRow row = new SettingsRow(rowContext, title, subtitle, null, null, null, StateFlag.INACTIVE, false, new ActionDispatcher(this, 7, record), 952);
                                // The long-press handler receives only the model label, not the
                                // full row title.
                                ModelLabels.attachCopyOnLongClick(row, modelLabel);
                                recordGroup.row(row);
                            }
                            // With eleven records the overflow row reads "3 more in Odoo" and uses
                            // TextActionLambda variant 1 with the number.
                            if (records.size() > 8) {
                                Context moreContext = getContext();
                                recordGroup.row(new SettingsRow(moreContext, UiHelpers.joinIntText(records.size() - 8, " more in Odoo"), "Search Odoo for this number", null, null, null, null, false, new TextActionLambda(this, number, 1), 1016));
                            }
                            ViewGroup body = getBody();
                            LinearLayout.LayoutParams layoutParams = ThemedViews.createLayoutParams(0, 0, 7);
                            Context context = getContext();
                            // Leaves a 12 dp gap below each kind's group.
                            layoutParams.bottomMargin = (int) UiHelpers.dpToPx(context, 1, AssistUtils.toFloat(12, context, "ctx"));
                            body.addView(recordGroup, layoutParams);
                        }
                        // The note-picking variant gets no second Create new button; otherwise it
                        // uses TextActionLambda variant 2.
                        if (!this.arg) {
                            getBody().addView(ButtonFactory.secondaryLabelButton(getContext(), "Create new", null, new TextActionLambda(this, number, 2)), ThemedViews.createLayoutParams(0, 0, 7));
                        }
                    }
                }
                return;
            default:
                getBody().removeAllViews();
                addSubhead("Asks your Odoo five tiny questions and times the answers. Nothing is written or sent anywhere else.");
                LogHelper log = (LogHelper) this.result;
                // While a check runs, only the banner, the footnote and the spacer are drawn; an
                // earlier log in result is not shown.
                if (this.arg) {
                    getBody().addView(new ToneBanner(getContext(), Tone.Info, "Measuring\u2026", "A few seconds.", 48), ThemedViews.createLayoutParams(0, 0, 7));
                } else if (log != null) {
                    List<Long> timings = log.timings;
                    int failed = log.level;
                    // rate() is called again in the switch below; the banner tone comes from this
                    // first call and the advice from the second.
                    Rating rating = log.rate();
                    ViewGroup body = getBody();
                    Context context = getContext();
                    String typicalSuffix = str;
                    Number typical = log.median();
                    // Without a median the headline is the bare rating label; a median of 240
                    // makes it the label plus " - 240 ms typical".
                    if (typical != null) {
                        typicalSuffix = " - " + typical.longValue() + " ms typical";
                    }
                    String headline = rating.label.concat(typicalSuffix);
                    String advice;
                    // The advice follows the rating's ordinal, from 0 (answers quickly) to 4 (no
                    // answer); any other ordinal throws UnknownStateException.
                    switch (log.rate().ordinal()) {
                        case 0:
                            advice = "Odoo answers quickly. Lookups and saves should feel instant.";
                            break;
                        case 1:
                            advice = "Odoo answers well. A lookup takes a moment, nothing to fix.";
                            break;
                        case 2:
                            advice = "Odoo answers slowly from this phone. Try Wi-Fi, or ask whoever hosts your Odoo; Quick Capture keeps working, just waits longer.";
                            break;
                        case 3:
                            advice = "Odoo answers very slowly. Saves may time out and be queued. Check the connection, or the Odoo server.";
                            break;
                        case 4:
                            advice = "Odoo did not answer. Check the internet and that you are still logged in (Settings > Odoo and me).";
                            break;
                        default:
                            throw new error.UnknownStateException(0);
                    }
                    body.addView(new ToneBanner(context, rating.tone, headline, advice, 48), ThemedViews.createLayoutParams(0, 0, 7));
                    addSpacer(12);
                    RowGroupView details = new RowGroupView(12, getContext(), "Details", null);
                    Long firstCall = log.firstCallMs;
                    // A null first-call time is shown as failed.
                    String firstCallText = firstCall != null ? UiHelpers.joinLongText(firstCall.longValue(), " ms") : "failed";
                    details.row(new SettingsRow(getContext(), "First call", "Includes opening the connection", firstCallText, null, null, null, false, null, 2032));
                    // The label includes the number of recorded timings the median is taken over.
                    String typicalLabel = AssistUtils.joinWithInt(timings.size(), "Typical (median of ", ")");
                    Number median = log.median();
                    String typicalText = median != null ? UiHelpers.joinLongText(median.longValue(), " ms") : "-";
                    details.row(new SettingsRow(getContext(), typicalLabel, null, typicalText, null, null, null, false, null, 2036));
                    String range = "-";
                    // The range stays "-" when there are no timings; otherwise the fastest comes
                    // from minOrNull and the slowest from the manual max loop, so 120, 90 and 300
                    // ms give "90 / 300 ms".
                    if ((Long) kotlin.collections.CollectionsKt.minOrNull(timings) != null) {
                        Long fastest = (Long) kotlin.collections.CollectionsKt.minOrNull(timings);
                        Iterator iterator = timings.iterator();
                        Comparable slowest;
                        if (!iterator.hasNext()) {
                            slowest = null;
                        } else {
                            slowest = (Comparable) iterator.next();
                            while (iterator.hasNext()) {
                                Comparable next = (Comparable) iterator.next();
                                if (slowest.compareTo(next) < 0) {
                                    slowest = next;
                                }
                            }
                        }
                        Long slowestMs = (Long) slowest;
                        range = fastest + " / " + slowestMs + " ms";
                    }
                    details.row(new SettingsRow(getContext(), "Fastest / slowest", null, range, null, null, null, false, null, 2036));
                    // The failed-calls row is added only when the count is above zero.
                    if (failed > 0) {
                        details.row(new SettingsRow(getContext(), "Failed calls", null, String.valueOf(failed), null, null, null, false, null, 2036));
                    }
                    getBody().addView(details, ThemedViews.createLayoutParams(0, 0, 7));
                }
                String message = this.errorMessage;
                // The footnote is drawn whether or not a run is in progress or a log exists.
                if (message != null) {
                    ViewGroup body = getBody();
                    TextView footnote = TextStyles.styledText(getContext(), message, TextStyle2.Footnote, getStyle().mutedColor);
                    footnote.setPaddingRelative(DesignSettings.dpToPixels(getContext(), 4), DesignSettings.dpToPixels(getContext(), 8), DesignSettings.dpToPixels(getContext(), 4), 0);
                    body.addView(footnote, ThemedViews.createLayoutParams(0, 0, 7));
                }
                addSpacer(16);
                // There is no run button while measuring; its label changes once a log exists, and
                // it fires ActionDispatcher5 variant 2 on this screen.
                if (!this.arg) {
                    String buttonLabel = log == null ? "Run the check" : "Run it again";
                    getBody().addView(ButtonFactory.primaryLabelButton(getContext(), buttonLabel, null, new ActionDispatcher5(2, this)), ThemedViews.createLayoutParams(0, 0, 7));
                }
                return;
        }
    }

    /**
     * Picks a record type, then passes it with the call description to UrlHandler.launcher, or
     * shows the description as a host message titled Phone call when no launcher is set. The type
     * is the type id of the first distinct new-record shortcut while a workspace is active. A
     * missing repository, workspace, shortcut or type id, or any throw, falls back to "lead".
     * host2 must be a CallRecord, so this works only in the call mode.
     */
    public void saveCallNote(String number) {
        Object model;
        try {
            ShortcutRepository repo = CaptureHub.INSTANCE.getStat();
            if (repo != null) {
                // A repository with no workspace set up is treated the same as having none.
                if (repo.getWorkspaceState().getActiveWorkspace() == null) {
                    repo = null;
                }
                if (repo != null) {
                    ResolvedShortcut shortcut = (ResolvedShortcut) kotlin.collections.CollectionsKt.firstOrNull(repo.getDistinctNewRecords());
                    if (shortcut != null) {
                        model = shortcut.getTypeId();
                    } else {
                        model = null;
                    }
                } else {
                    model = null;
                }
            } else {
                model = null;
            }
        } catch (Throwable t) {
            // Any throw becomes a Result failure, which the check below turns into null and so
            // into the "lead" default.
            model = ExceptionUtils.createFailure(t);
        }
        String call = (String) (!(model instanceof kotlin.Result.Failure) ? model : null);
        if (call == null) {
            call = "lead";
        }
        // launcher is read once into a local, so the null check and the invoke see the same value.
        kotlin.jvm.functions.Function3 launcher = UrlHandler.launcher;
        if (launcher != null) {
            Context context = getContext();
            launcher.invoke(context, call, CallOverlayManager.INSTANCE.describeCall(number, (CallRecord) this.host2));
            return;
        }
        getHost().showMessage(CallOverlayManager.INSTANCE.describeCall(number, (CallRecord) this.host2), "Phone call");
    }

    /**
     * Call mode; arg true selects the note-picking variant.
     */
    public CallLookupScreen(CallRecord host, boolean arg) {
        super();
        this.mode = 0;
        this.host2 = host;
        this.arg = arg;
    }
}
