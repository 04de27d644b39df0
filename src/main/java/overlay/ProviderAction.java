package overlay;

public final class ProviderAction implements o5.a_2 {

    public final int mode;

    public final ContextToolbarOverlay owner;

    public ProviderAction(ContextToolbarOverlay contextToolbarOverlay, int i) {
        this.mode = i;
        this.owner = contextToolbarOverlay;
    }

    @Override
    public final Object a() {
        // Mode 0 reads the settings value; any other mode advances the overlay state and returns
        // kotlin.Unit.INSTANCE.
        switch (this.mode) {
            case 0:
                return this.owner.getConfig();
            default:
                this.owner.advanceState();
                return kotlin.Unit.INSTANCE;
        }
    }
}
