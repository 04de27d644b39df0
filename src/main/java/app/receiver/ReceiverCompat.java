/*
 * Registers broadcast receivers and starts foreground services through Context.
 * registerReceiverCompat passes the call straight on unless flag bit 4 is set with no permission;
 * then it requires the app to hold its own package-based permission and registers with that,
 * throwing otherwise.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.synoria.capture.assist.TextHelpers;

public abstract class ReceiverCompat {
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, String permission, Handler handler, int flags) {
        // Example: flags 4 with a null permission takes the guarded path, while flags 5 with a
        // permission passes only bit 1 on.
        if ((flags & 4) == 0 || permission != null) {
            return context.registerReceiver(broadcastReceiver, intentFilter, permission, handler, flags & 1);
        }
        // A not-exported receiver without a permission is guarded by the app's own dynamic permission
        String ownPermission = context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
        if (ContextCompat.checkSelfPermission(context, ownPermission) == 0) {
            // This path registers without any flags argument.
            return context.registerReceiver(broadcastReceiver, intentFilter, ownPermission, handler);
        }
        throw new RuntimeException(TextHelpers.concatThreeBuilder("Permission ", ownPermission, " is required by your application to receive broadcasts, please add it to your manifest"));
    }

    /**
     * Calls startForegroundService directly, which exists only from API level 26.
     */
    public static ComponentName startForegroundCompat(Context context, Intent intent) {
        return context.startForegroundService(intent);
    }
}
