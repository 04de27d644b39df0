/*
 * Copies the status and enabled flag of an AccountRef into final fields when constructed.
 */
package app.util;

public final class ClientConfig {
    public final Status2 status;
    public final Boolean enabled;

    public ClientConfig(AccountRef accountRef) {
        this.status = accountRef.status;
        this.enabled = accountRef.enabled;
    }
}
