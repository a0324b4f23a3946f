/*
 * Runs on the main thread after a download succeeds. It turns the shared progress notification
 * into a tappable completion notice: it reuses the same builder and id 1, clears the bar, attaches
 * the intent that opens the saved picture, shows the activity's current fileName, and lets a tap
 * dismiss it.
 */
package com.jalrira.stalkerg.ap2;

import android.app.PendingIntent;

class NotifyCompleteRunnable implements Runnable {
    final DownloadRunnable downloadRunnable;
    final PendingIntent pendingIntent;

    NotifyCompleteRunnable(DownloadRunnable downloadRunnable, PendingIntent pendingIntent) {
        this.downloadRunnable = downloadRunnable;
        this.pendingIntent = pendingIntent;
    }

    @Override
    public void run() {
        downloadRunnable.builder.setContentText(downloadRunnable.activity.getString(R.string.download_complete))
                .setProgress(0, 0, false)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.head_cat)
                .setContentInfo(downloadRunnable.activity.fileName);
        // Issues the notification
        downloadRunnable.notificationManager.notify(1, downloadRunnable.builder.build());
    }
}
