/*
 * Shows one ongoing status-bar notification with a custom progress layout for a download, then
 * updates or removes it. createNotification must run first because it builds the notification and
 * fetches the NotificationManager that progressUpdate, completed and cancel reuse. Every call uses
 * the same notification id, so each notify replaces the notification already shown instead of
 * adding another.
 */
package com.sollario.readersdkv3.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.sollario.readersdkv3.R;

public class PS_NotificationHelper {
    private Context mContext;
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private PendingIntent mContentIntent;
    private CharSequence mContentTitle;
    private int NOTIFICATION_ID = 1;

    public PS_NotificationHelper(Context context) {
        mContext = context;
    }

    public void createNotification() {
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = android.R.drawable.stat_sys_download;
        CharSequence tickerText = "Downloading Edition...";
        long when = System.currentTimeMillis();

        mNotification = new Notification(icon, tickerText, when);

        Intent notificationIntent = new Intent();
        mContentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
        mNotification.setLatestEventInfo(mContext, "", "", mContentIntent);

        // Assigning rather than OR-ing leaves only the ongoing flag set, so the user cannot swipe
        // the notification away while it is shown.
        mNotification.flags = Notification.FLAG_ONGOING_EVENT;

        mNotification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.ps_status_bar_download_progress);

        mNotification.contentView.setTextViewText(R.id.status_text, "Downloading Edition");

        mNotification.contentView.setImageViewResource(R.id.status_icon, android.R.drawable.stat_sys_download);

        mNotification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);

        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }
    
    public void progressUpdate(int progressPercentage) {
        // The maximum stays 100, so the argument is read as a percent; passing 40 fills 40 of 100
        // units.
        mNotification.contentView.setProgressBar(R.id.status_progress, 100, progressPercentage, false);
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }
    
    public void completed() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    public void cancel() {
    	mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
