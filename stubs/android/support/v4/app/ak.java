// Stand-in for the support library's obfuscated NotificationCompat (ak): its Builder (ak.e) and
// BigTextStyle (ak.d) hand every call to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class ak {

    /** Stand-in for NotificationCompat.Builder. */
    public static class e {
        private final Notification.Builder builder;

        @SuppressWarnings("deprecation")
        public e(Context context) {
            builder = new Notification.Builder(context);
        }

        /** setSmallIcon */
        public e a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setContentTitle */
        public e a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setContentText */
        public e b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setStyle */
        public e a(d style) {
            builder.setStyle(style.style);
            return this;
        }

        /** setContentIntent */
        public e a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** setLargeIcon */
        public e a(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** setDefaults */
        @SuppressWarnings("deprecation")
        public e c(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        /** setVisibility */
        public e d(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        /** setChannelId */
        public e e(String channelId) {
            builder.setChannelId(channelId);
            return this;
        }

        /** setNumber */
        public e f(int number) {
            builder.setNumber(number);
            return this;
        }

        /** build */
        public Notification c() {
            return builder.build();
        }
    }

    /** Stand-in for NotificationCompat.BigTextStyle. */
    public static class d {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /** bigText */
        public d c(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }
}
