/*
 * Acts on one record of an existing-records view, chosen by mode. Mode 0 asks the model's callback
 * to open the record in NOTE mode and mode 1 in UPDATE mode. Any other mode hands the record to
 * the view's selection listener.
 */
package overlay;

import app.odoo.sync.CtxRecord;
import app.ui.BridgeFunction;
import app.ui.ScreenActions;

public final class NoteAction implements o5.a_2 {

    public final CtxRecord item;

    public final int mode;

    public final ExistingRecordsView owner;

    public NoteAction(ExistingRecordsView existingRecordsView, CtxRecord ctxRecord, int i) {
        this.mode = i;
        this.owner = existingRecordsView;
        this.item = ctxRecord;
    }

    @Override
    public final Object a() {
        switch (this.mode) {
            case 0:
                ExistingRecordsView existingRecordsView = this.owner;
                ScreenActions model = existingRecordsView.model;
                BoundMode noteMode = BoundMode.NOTE;
                ((BridgeFunction) model.callback).invoke(this.item, noteMode);
                existingRecordsView.render();
                break;
            case 1:
                ExistingRecordsView existingRecordsView2 = this.owner;
                ScreenActions model2 = existingRecordsView2.model;
                BoundMode updateMode = BoundMode.UPDATE;
                ((BridgeFunction) model2.callback).invoke(this.item, updateMode);
                existingRecordsView2.render();
                break;
            default:
                this.owner.selectionListener.e(this.item);
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
