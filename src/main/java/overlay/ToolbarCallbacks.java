package overlay;

import app.odoo.sync.AgendaItem;
import app.ui.ActionLambda3;
import app.ui.LambdaDispatcher;

import java.time.LocalDate;

/**
 * Each handler gets the AgendaItem it acts on; currentDate alone takes no item.
 */
public interface ToolbarCallbacks {
    void onClose(AgendaItem item);

    void onDate(AgendaItem item, LocalDate localDate, LambdaDispatcher lambdaDispatcher);

    void onHide(AgendaItem item);

    void onReset(AgendaItem item);

    void onSelect(AgendaItem item);

    void onShow(AgendaItem item, ActionLambda3 filterSupplier);

    void onTab(AgendaItem item);

    void onWindow(AgendaItem item);

    LocalDate currentDate();
}
