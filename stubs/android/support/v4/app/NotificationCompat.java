// A thin stand-in for the support library's NotificationCompat (the served r7 jar lacks InboxStyle
// and setPriority): Builder and InboxStyle hand on to the platform's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {

    /**
     * This Builder passes each call straight to the platform Notification.Builder with no
     * API-level check. The support library's Builder keeps the values and drops setPriority on
     * platforms that lack it, whereas here such a call reaches the platform method directly.
     */
    public static class Builder {
        final Notification.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new Notification.Builder(context);
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            mBuilder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setDeleteIntent(PendingIntent intent) {
            mBuilder.setDeleteIntent(intent);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setPriority(int priority) {
            mBuilder.setPriority(priority);
            return this;
        }

        public Builder setDefaults(int defaults) {
            mBuilder.setDefaults(defaults);
            return this;
        }

        public Builder setSound(Uri sound) {
            mBuilder.setSound(sound);
            return this;
        }

        public Builder setVibrate(long[] pattern) {
            mBuilder.setVibrate(pattern);
            return this;
        }

        public Builder setLights(int argb, int onMs, int offMs) {
            mBuilder.setLights(argb, onMs, offMs);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            mBuilder.setLargeIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setTicker(CharSequence ticker) {
            mBuilder.setTicker(ticker);
            return this;
        }

        public Builder setNumber(int number) {
            mBuilder.setNumber(number);
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }

    public static class InboxStyle {
        private final Builder mBuilder;
        private final Notification.InboxStyle mStyle = new Notification.InboxStyle();

        /**
         * The platform InboxStyle is attached to the builder at once and used on any platform. The
         * support library's InboxStyle applies its lines only when building on a platform that has
         * inbox notifications.
         */
        public InboxStyle(Builder builder) {
            mBuilder = builder;
            builder.mBuilder.setStyle(mStyle);
        }

        public InboxStyle addLine(CharSequence line) {
            mStyle.addLine(line);
            return this;
        }

        public InboxStyle setSummaryText(CharSequence text) {
            mStyle.setSummaryText(text);
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }
}
