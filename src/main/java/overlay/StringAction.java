/*
 * Passes a fixed string to one of the toolbar overlay's callbacks. Mode 0 calls dialNumber with
 * it, and any other mode calls openWhatsApp; a() then returns kotlin.Unit.INSTANCE.
 */
package overlay;

public final class StringAction implements o5.a_2 {

    public final int mode;

    public final ContextPanelView owner;

    public final String text;

    public StringAction(ContextPanelView contextPanelView, String str, int i) {
        this.mode = i;
        this.owner = contextPanelView;
        this.text = str;
    }

    @Override
    public final Object a() {
        switch (this.mode) {
            case 0:
                String str = this.text;
                this.owner.callbacks.dialNumber(str);
                break;
            default:
                String str2 = this.text;
                this.owner.callbacks.openWhatsApp(str2);
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
