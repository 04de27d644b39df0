package m;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * A notification builder under its decompiled names: r_3 the notification being set up (its icon
 * and flags), e the title, f the text, g the tap's intent, m_3 the category, k the builder's
 * flag as set; d(flag, on) sets or clears a flag and b() builds the notification on the channel.
 */
public final class k_2 {
    private final Context context;
    private final String channelId;

    public final Notification r_3 = new Notification();
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public boolean k;
    public String m_3;

    public k_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** The text cut to 5120 characters, as notifications keep it. */
    public static CharSequence c(CharSequence text) {
        if (text != null && text.length() > 5120) {
            return text.subSequence(0, 5120);
        }
        return text;
    }

    public void d(int flag, boolean on) {
        if (on) {
            r_3.flags |= flag;
        } else {
            r_3.flags &= ~flag;
        }
    }

    public Notification b() {
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(r_3.icon)
                .setContentTitle(e)
                .setContentText(f)
                .setContentIntent(g)
                .setCategory(m_3)
                .build();
        notification.flags |= r_3.flags;
        return notification;
    }
}
