/*
 * Supplies the result of OdooHelper2.loadForDate for a fixed agenda item and date, reading the
 * actions from ContextManager.INSTANCE on each call to a().
 */
package overlay;

import app.dispatch.OdooHelper2;
import app.odoo.sync.AgendaItem;
import app.odoo.sync.ContextManager;

import java.time.LocalDate;

public final class DateLoader implements o5.a_2 {

    public final LocalDate date;

    public final int mode;

    public final AgendaItem source;

    public DateLoader(AgendaItem agendaItem, LocalDate localDate, int i) {
        this.mode = i;
        this.source = agendaItem;
        this.date = localDate;
    }

    @Override
    public final Object a() {
        int i = this.mode;
        LocalDate localDate = this.date;
        AgendaItem agendaItem = this.source;
        // Both branches make the same call, so the mode given at construction does not change the
        // result.
        switch (i) {
            case 0:
                ContextManager contextManager = ContextManager.INSTANCE;
                return OdooHelper2.loadForDate(ContextManager.INSTANCE.getActions(), agendaItem, localDate);
            default:
                ContextManager contextManager2 = ContextManager.INSTANCE;
                return OdooHelper2.loadForDate(ContextManager.INSTANCE.getActions(), agendaItem, localDate);
        }
    }
}
