package app.util;

/**
 * The builder of a ClientConfig: its status and whether it is enabled.
 */
public final class AccountRef {
    public Status2 status;
    public Boolean enabled;
}
