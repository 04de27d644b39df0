package app.tasks2;

/**
 * A Config case that carries a SignInError; point is stored unchecked.
 */
public final class ShowStatePoint extends Config {
    public final SignInError point;

    public ShowStatePoint(SignInError point) {
        this.point = point;
    }
}
