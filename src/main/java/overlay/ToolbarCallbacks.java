package overlay;

import app.odoo.sync.AgendaItem;
import kotlin.jvm.functions.Function1;

import java.time.LocalDate;

/**
 * Each handler gets the AgendaItem it acts on; currentDate alone takes no item. The date move
 * (onDate) and mark done (onShow) hand their outcome to the function they get.
 */
public interface ToolbarCallbacks {
    void onClose(AgendaItem item);

    void onDate(AgendaItem item, LocalDate localDate, Function1<Object, Object> lambdaDispatcher);

    void onHide(AgendaItem item);

    void onReset(AgendaItem item);

    void onSelect(AgendaItem item);

    void onShow(AgendaItem item, Function1<Object, Object> filterSupplier);

    void onTab(AgendaItem item);

    void onWindow(AgendaItem item);

    LocalDate currentDate();
}
