/*
 * Streams one picture from the server to either a plain file path or a content URI on its own
 * thread, and updates a progress notification as bytes arrive. PictureActivity.startDownload
 * builds the notification builder and manager and starts the thread. The same builder and
 * notification id 1 are reused throughout, so each notify replaces the previous state. On success
 * it asks the media scanner to index a known file path, builds a view intent for the result, and
 * posts NotifyCompleteRunnable to the main looper. On an IOException it shows a failure text
 * instead and stops.
 */
package com.jalrira.stalkerg.ap2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

class DownloadRunnable implements Runnable {
    final PictureActivity activity;
    final HttpUrl url;
    /**
     * When true the bytes go to filePath through a FileOutputStream, otherwise through the content
     * resolver to uri; it is unboxed in run, so it must not be null.
     */
    final Boolean legacyFile;
    /**
     * May be null when writing through uri; null also skips the media scan and, below Android N,
     * makes the view intent use uri.
     */
    final String filePath;
    final Uri uri;
    /**
     * Shared with NotifyCompleteRunnable, which changes it on the main thread after this runnable
     * has finished writing.
     */
    final NotificationCompat.Builder builder;
    final NotificationManager notificationManager;

    DownloadRunnable(PictureActivity activity, HttpUrl url, Boolean legacyFile, String filePath, Uri uri, NotificationCompat.Builder builder, NotificationManager notificationManager) {
        this.activity = activity;
        this.url = url;
        this.legacyFile = legacyFile;
        this.filePath = filePath;
        this.uri = uri;
        this.builder = builder;
        this.notificationManager = notificationManager;
    }

    @Override
    public void run() {
        try {
            Headers headers = new Headers.Builder()
                    .add("token", MainActivity.authToken)
                    .build();

            final Request request = new Request.Builder().url(url).headers(headers).build();
            // Blocking call, which is fine here because run executes on the thread started by
            // PictureActivity.startDownload.
            Response response = MainActivity.httpClient.newCall(request).execute();
            MainActivity.requireSuccess(response);

            OutputStream outputStream;
            if (legacyFile) {
                outputStream = new BufferedOutputStream(new FileOutputStream(new File(filePath)));
            } else {
                outputStream = activity.getContentResolver().openOutputStream(uri);
            }

            BufferedSink sink = Okio.buffer(Okio.sink(outputStream));
            ResponseBody responseBody = response.body();
            Source source = responseBody.source();
            // source.read appends up to BUFFER_SIZE bytes straight into the sink's buffer, and
            // emit then pushes them to the output stream, so no separate copy array is needed.
            Buffer sinkBuffer = sink.buffer();

            long BUFFER_SIZE = 8 * 1024;
            long totalRead = 0;
            long fileSize = responseBody.contentLength();
            long read;
            int progress = -1;
            int lastProgress = -1;
            // read returns -1 at the end of the body; each pass moves at most 8 KiB.
            while ((read = source.read(sinkBuffer, BUFFER_SIZE)) != -1) {
                sink.emit();
                totalRead += read;
                // Example: 300 KiB read of 1200 KiB gives 25; an unknown length stays at 0. The
                // notification is reissued only when this integer changes, so there are at most
                // 101 updates.
                progress = fileSize > 0 ? (int) ((totalRead * 100) / fileSize) : 0;
                if (lastProgress != progress) {
                    builder.setProgress(100, progress, false);
                    // Issues the notification
                    notificationManager.notify(1, builder.build());
                    lastProgress = progress;
                }
            }
            // Flush before closing so that bytes still held in the sink's buffer reach the output
            // stream.
            sink.flush();
            sink.close();
            source.close();


            outputStream.close();
        } catch (IOException e) {
            // Uses the same id 1 as the progress updates, so the failure text replaces the bar,
            // and setProgress(0, 0, false) removes the bar.
            e.printStackTrace();
            builder.setContentText("Can't load picture");
            builder.setProgress(0, 0, false);
            notificationManager.notify(1, builder.build());
            // no media scan and no completion notice for a failed download
            return;
        }
        if (filePath != null) {
            // Tell the media scanner about the new file so that it is
            // immediately available to the user.
            MediaScannerConnection.scanFile(activity, new String[]{filePath}, null, new ScanCompletedListener(this));
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (filePath == null) {
                intent.setDataAndType(uri, "image/*");
            } else {
                intent.setDataAndType(Uri.parse("file://" + filePath), "image/*");
            }
        } else {
            intent.setDataAndType(uri, "image/*");
        }

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
        // The completion notice runs on the main thread, queued only after this thread has written
        // and closed the output.
        new Handler(Looper.getMainLooper()).post(new NotifyCompleteRunnable(this, pendingIntent));
    }
}
