package app.tasks2;


/**
 * A GoogleTasksHelper case that carries a SignInError; point is stored unchecked.
 */
public final class ShowStatePoint extends GoogleTasksHelper {
    public final SignInError point;

    public ShowStatePoint(SignInError point) {
        this.point = point;
    }
}
