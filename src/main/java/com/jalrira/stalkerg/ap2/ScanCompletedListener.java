/*
 * Receives the media scanner's completion callback for a file saved by DownloadRunnable and logs
 * the scanned path.
 */
package com.jalrira.stalkerg.ap2;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
    final DownloadRunnable downloadRunnable;

    ScanCompletedListener(DownloadRunnable downloadRunnable) {
        this.downloadRunnable = downloadRunnable;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.i("TAG", "Finished scanning " + path);
    }
}
