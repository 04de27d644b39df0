package app.connection;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ConnectionTelemetryConfiguration;
import com.google.android.gms.common.internal.RootTelemetryConfiguration;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/** A service response's connection telemetry settings (the library's ConnectionTelemetryConfiguration). */
public final class AskMode extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AskMode> CREATOR = new Parcelable.Creator<AskMode>() {
        @Override
        public AskMode createFromParcel(Parcel parcel) {
            return new AskMode(ConnectionTelemetryConfiguration.CREATOR.createFromParcel(parcel));
        }

        @Override
        public AskMode[] newArray(int size) {
            return new AskMode[size];
        }
    };

    public final ConnectionTelemetryConfiguration configuration;
    /** The root settings, or null when none were sent. */
    public final ActionListener actionListener;

    public AskMode(ConnectionTelemetryConfiguration configuration) {
        this.configuration = configuration;
        RootTelemetryConfiguration root = configuration.zza();
        this.actionListener = root == null ? null : new ActionListener(root);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        configuration.writeToParcel(parcel, flags);
    }
}
