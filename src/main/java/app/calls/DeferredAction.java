package app.calls;

import app.capture.model.IdNameRecord;

public final class DeferredAction implements o5.a_2 {
    public final int mode;
    public final NoteComposer host;
    public final IdNameRecord item;

    public DeferredAction(NoteComposer note, IdNameRecord idNameRecord, int i) {
        this.mode = i;
        this.host = note;
        this.item = idNameRecord;
    }

    @Override
    public final Object a() {
        // The model is updated before repopulating, so the populate call sees the new value. Mode
        // 0 sets the contact; every other mode copies followUp with the item.
        switch (this.mode) {
            case 0:
                NoteComposer note = this.host;
                CallDetails model = note.model;
                IdNameRecord item = this.item;
                model.contact = item;
                note.populateStages();
                break;
            default:
                IdNameRecord item2 = this.item;
                NoteComposer note2 = this.host;
                CallDetails model2 = note2.model;
                note2.model.followUp = CustomActivity.copy(model2.followUp, null, null,
                        null, null, item2, 15);
                note2.populateTypesAndAssignees();
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
