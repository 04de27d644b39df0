package authsupport;

/** The auth service refused a token call; the message is the service's "Error" text. */
public class AuthFailureException extends Exception {
    public AuthFailureException(String message) {
        super(message);
    }
}
