/*
 * Supplies tag suggestions for the support SearchView. The filter calls runQueryOnBackgroundThread
 * with the typed text, which asks the server and builds a MatrixCursor of id, plain tag and
 * marked-up tag. newView and bindView show the plain tag in a one-line item, and convertToString
 * hands the same plain text back to the SearchView. The server call blocks, so the method relies
 * on running on the filter's worker thread.
 */
package com.jalrira.stalkerg.ap2;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.WeakHashMap;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tag suggestions for the SearchView, loaded from the server while the user types. A click is
 * handled by the SearchView itself: it sends ACTION_SEARCH with the marked tag from
 * SUGGEST_COLUMN_INTENT_EXTRA_DATA as SearchManager.EXTRA_DATA_KEY.
 */
public class SearchSuggestionsAdapter extends CursorAdapter {

    /**
     * addRow fills values in this order, and CursorAdapter needs the "_id" column to exist.
     */
    private static final String[] COLUMNS = {
            "_id",
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA
    };

    /**
     * The search view, searchable info and drawable cache are accepted for the caller's sake but
     * not used.
     */
    public SearchSuggestionsAdapter(Context context, SearchView searchView, SearchableInfo searchable,
                                    WeakHashMap<String, Drawable.ConstantState> outsideDrawablesCache) {
        // Starts with no cursor and flags 0, so there is no auto-requery, and rows only appear
        // once a query's cursor has been delivered.
        super(context, null, 0);
    }

    /**
     * Runs on the filter's worker thread. Always returns a cursor, empty when there is nothing to
     * show, so that old suggestions are replaced.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // Empty or null text gives an empty cursor without any request, which clears suggestions
        // from the previous text.
        if (constraint == null || constraint.length() == 0) {
            return cursor;
        }

        // appendQueryParameter encodes the typed text, so a space or an ampersand stays inside the
        // tag value.
        Uri.Builder ub = new Uri.Builder();
        ub.scheme("https")
                .authority("gallery.example")
                .appendEncodedPath("pictures/autocomplete_tag")
                .appendQueryParameter("tag", constraint.toString());

        Request request = new Request.Builder()
                .url(ub.build().toString())
                .addHeader("Content-type", "application/json")
                .build();
        try {
            Response response = MainActivity.httpClient.newCall(request).execute();
            // A non-success status adds no rows, so the empty cursor is returned just as after an
            // IOException.
            if (response.isSuccessful()) {
                // Each tag comes with the typed part in <b></b>, for example "<b>blu</b>e sky".
                JSONArray tags = new JSONObject(response.body().string()).getJSONArray("tags");
                for (int i = 0; i < tags.length(); i++) {
                    String marked = tags.getJSONObject(i).getString("t");
                    // Tracing the example: "<b>blu</b>e sky" loses both tags to give "blue sky",
                    // which is shown, while the marked form goes to the intent extra column.
                    String plain = marked.replace("<b>", "").replace("</b>", "");
                    // The row id is the position in this reply, so ids start again at 0 on every
                    // query.
                    cursor.addRow(new Object[]{i, plain, marked});
                }
            }
        } catch (IOException e) {
            Log.e("SearchSuggestions", "Can't load suggestions");
        } catch (JSONException e) {
            // Rows added before the error are dropped.
            return new MatrixCursor(COLUMNS);
        }
        return cursor;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView text = (TextView) view.findViewById(android.R.id.text1);
        // The column is looked up by name, so changing the order of COLUMNS does not break the
        // display.
        text.setText(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
    }

    /**
     * The plain tag, used when the SearchView rewrites its query from a suggestion.
     */
    @Override
    public CharSequence convertToString(Cursor cursor) {
        // A null cursor gives an empty string rather than a failed lookup.
        if (cursor == null) {
            return "";
        }
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }
}
