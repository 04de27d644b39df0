/*
 * Maps one meeting panel click to its effect, chosen by mode when the action is built; a() runs
 * that effect and returns Unit. Syncs, deletions and phone calendar adds are launched as
 * coroutines in the host scope, so a() returns before they finish. The delete and expand states
 * live as meeting ids on the shared MeetingPanel. After either id changes, the session poller is
 * run if one is set.
 */
package app.ui;

import android.content.Context;

import app.activity3.CalendarEvent;

/**
 * Meeting panel click actions. Modes: 1 delete (arm, then confirm), 2 expand or collapse,
 * 6 accept, 7 tentative, 8 decline.
 */
public final class CalendarEventAction implements o5.a_2 {
    /**
     * Picks the branch in a(). It is fixed for the life of the action.
     */
    public final int mode;

    public final MeetingPanel host;

    public final CalendarEvent item;

    public CalendarEventAction(MeetingPanel host, CalendarEvent item, int mode) {
        this.mode = mode;
        this.host = host;
        this.item = item;
    }

    @Override
    public final Object a() {
        // The class comment leaves some modes out. Mode 0 starts SyncRecordsTask with last
        // argument 1. Mode 3 passes the event's own id with "calendar.event", and mode 5 passes
        // its linked resId and resModel. Mode 4 shows videoUrl in a toast. Any other mode starts
        // PhoneCalendarAdd (the meeting into the phone calendar).
        switch (mode) {
            case 0: {
                MeetingPanel meetingPanel = host;
                kotlinx.coroutines.BuildersKt.launch(meetingPanel.env.host.getScope(), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new SyncRecordsTask(meetingPanel, item, null, 1));
                break;
            }
            case 1: {
                MeetingPanel panel = host;
                OdooSession env = panel.env;
                CalendarEvent ev = item;
                // Deleting takes two clicks. The first click stores this meeting's id and runs the
                // poller. A second click on the same meeting launches SyncRecordsTask with 0.
                // Arming another meeting overwrites the stored id, so only one meeting is armed at
                // a time.
                if (panel.deletingMeetingId == ev.getId()) {
                    kotlinx.coroutines.BuildersKt.launch(env.host.getScope(), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new SyncRecordsTask(panel, ev, null, 0));
                } else {
                    panel.deletingMeetingId = ev.getId();
                    MenuActions poller2 = env.poller;
                    if (poller2 != null) {
                        poller2.run();
                    }
                }
                break;
            }
            case 2: {
                MeetingPanel panel = host;
                int current = panel.expandedMeetingId;
                int id = item.getId();
                // Clicking the meeting that is already expanded stores 0, which collapses it; any
                // other meeting becomes the expanded one. For example, with 12 expanded, clicking
                // 12 gives 0 and clicking 30 gives 30. Any armed delete is dropped at the same
                // time.
                int next = current == id ? 0 : id;
                panel.expandedMeetingId = next;
                panel.deletingMeetingId = 0;
                MenuActions poller = panel.env.poller;
                if (poller != null) {
                    poller.run();
                }
                break;
            }
            case 3:
                host.env.updateModelCount(item.getId(), "calendar.event");
                break;
            case 4:
                host.env.host.openUrl(item.getVideoUrl());
                break;
            case 5: {
                OdooSession odooSession = host.env;
                CalendarEvent calendarEvent = item;
                odooSession.updateModelCount(calendarEvent.getResId(), calendarEvent.getResModel());
                break;
            }
            case 6: {
                CalendarEvent ev6 = item;
                host.answerMeeting(ev6, "accepted");
                break;
            }
            case 7: {
                CalendarEvent ev7 = item;
                host.answerMeeting(ev7, "tentative");
                break;
            }
            case 8: {
                CalendarEvent ev8 = item;
                host.answerMeeting(ev8, "declined");
                break;
            }
            default: {
                MeetingPanel panel = host;
                OdooSession odooSession = panel.env;
                Context context = odooSession.host.getContext();
                // The task runs in the host scope, and a() does not wait for it.
                kotlinx.coroutines.BuildersKt.launch(odooSession.host.getScope(), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new PhoneCalendarAdd(panel, item));
                break;
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
