// Stand-in for a shrunk notification-builder support class (not served here): it keeps the fields the
// app sets and hands them on to android.app.Notification.Builder.
package Z;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class h {
    private final Context context;
    private final String channelId;
    private A2.H_2 style;
    public final Notification q = new Notification();
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public int h;
    public boolean i = true;
    public String l;
    public int n;
    public boolean r;

    public h(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        q.when = System.currentTimeMillis();
    }

    /** Bounds a text's length as the support library does, at 5120 characters. */
    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    public void c(int flag) {
        q.flags |= flag;
    }

    public void d(A2.H_2 style) {
        this.style = style;
    }

    @SuppressWarnings("deprecation")
    public Notification a() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setWhen(q.when).setShowWhen(i).setSmallIcon(q.icon)
                .setContentTitle(e).setContentText(f).setContentIntent(g)
                .setPriority(h).setCategory(l).setVisibility(n).setLocalOnly(r)
                .setDefaults(q.defaults).setVibrate(q.vibrate);
        if (style != null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(style.h));
        }
        Notification notification = builder.build();
        notification.flags |= q.flags;
        return notification;
    }
}
