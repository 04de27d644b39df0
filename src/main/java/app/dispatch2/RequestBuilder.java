package app.dispatch2;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.api.internal.TaskApiCall;

/** Builds a Play services call (the library's TaskApiCall.Builder, whose settings are private). */
public final class RequestBuilder {
    public Feature[] features;
    public boolean autoResolve;
    public RemoteCall payload;

    public static RequestBuilder builder() {
        return new RequestBuilder();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public TaskApiCall build() {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        return builder.setFeatures(features).setAutoResolveMissingFeatures(autoResolve).run(payload).build();
    }
}
