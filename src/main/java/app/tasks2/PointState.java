package app.tasks2;

/**
 * A Config case that carries a SignInError; point is stored unchecked.
 */
public final class PointState extends Config {
    public final SignInError point;

    public PointState(SignInError point) {
        this.point = point;
    }
}
