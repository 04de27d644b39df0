// Stand-in for ML Kit's com.google.mlkit.common.internal.MlKitComponentDiscoveryService: the
// service whose manifest metadata lists ML Kit's components. It binds to nothing.
package com.google.mlkit.common.internal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MlKitComponentDiscoveryService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
