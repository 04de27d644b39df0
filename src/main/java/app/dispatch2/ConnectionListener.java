package app.dispatch2;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

/** Hears a service client connect or fail (play-services' two listener interfaces under one name). */
public interface ConnectionListener extends ConnectionCallbacks, OnConnectionFailedListener {
}
