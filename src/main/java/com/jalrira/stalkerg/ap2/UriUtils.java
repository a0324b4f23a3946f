/*
 * Turns a URI into a file-system path by trying three cases in order: file URIs, documents on the
 * external storage provider, then content URIs queried for a _data column. The first case that
 * matches decides the result, so a document URI from the external storage provider never reaches
 * the content query.
 */
package com.jalrira.stalkerg.ap2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * Finds the file-system path behind a URI, for the media scan after a download.
 */
public class UriUtils {
    /**
     * The path of a file: URI, of a document on external storage (document id "primary:dir/name"),
     * or of a content URI with a _data column; null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // The limit of 2 keeps later colons inside the path; for example
            // "primary:Pictures/a.jpg" gives ["primary", "Pictures/a.jpg"] and then the external
            // storage root plus "/Pictures/a.jpg".
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if ("primary".equalsIgnoreCase(split[0]) && split.length == 2) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            // A non-primary volume, or an id without a colon, gives null here instead of trying
            // the content query.
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                int column = cursor.getColumnIndex("_data");
                // A missing column (index -1) or an empty cursor gives null, and the finally block
                // closes the cursor on every path.
                return column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
            } finally {
                cursor.close();
            }
        }
        return null;
    }
}
