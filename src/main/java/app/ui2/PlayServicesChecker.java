package app.ui2;

/** The process's Play services availability checks. */
public final class PlayServicesChecker {
    public static final PlayServicesOptions options = new PlayServicesOptions();

    private PlayServicesChecker() {
    }
}
