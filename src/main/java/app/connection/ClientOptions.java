package app.connection;

import com.google.android.gms.common.api.Api;

/** The client telemetry client's options: the name of the API it logs for (null for none). */
public final class ClientOptions implements Api.ApiOptions.Optional {
    public final String apiName;

    public ClientOptions(String apiName) {
        this.apiName = apiName;
    }
}
