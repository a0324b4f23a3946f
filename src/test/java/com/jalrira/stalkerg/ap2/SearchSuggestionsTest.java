/*
 * Drives MainActivity's search box through one suggestion pick. It queries the SearchView's
 * suggestions adapter directly, installs the searchable configuration by hand, fires the
 * suggestion click and hands the started search intent back to the activity. The closing checks
 * show that the page URL is built from the plain tag, even though the suggestion carries the
 * bold-marked text as its extra data.
 */
package com.jalrira.stalkerg.ap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

public class SearchSuggestionsTest extends GalleryTestBase {

    @Test
    public void pickedSuggestionSearchesThePlainTag() {
        grantStorage();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView searchView = (SearchView) item.getActionView();
        CursorAdapter adapter = searchView.getSuggestionsAdapter();
        assertEquals(0, adapter.runQueryOnBackgroundThread("").getCount());
        Cursor cursor = adapter.runQueryOnBackgroundThread("blu");
        assertTrue(cursor.moveToFirst());
        // The display column holds the plain tag, and the extra-data column holds the same tag
        // with the matched part in bold; the click below copies that extra data into the search
        // intent.
        assertEquals("blue sky", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("<b>blu</b>e sky", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));

        // the device's SearchManager reads the manifest's searchable; Robolectric's returns null
        searchView.setSearchableInfo(ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                ClassParameter.from(Context.class, activity),
                ClassParameter.from(XmlPullParser.class, activity.getResources().getXml(R.xml.searchable)),
                ClassParameter.from(ComponentName.class, activity.getComponentName())));
        // SearchView builds its intent from the row at the clicked position of the adapter's own
        // cursor. runQueryOnBackgroundThread does not install the cursor, so it is installed here,
        // and position 0 is the blue sky row.
        adapter.changeCursor(cursor);
        AutoCompleteTextView text = searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("<b>blu</b>e sky", search.getStringExtra(SearchManager.EXTRA_DATA_KEY));
        // Delivers the search intent to the same activity instance as a new intent, so page 0's
        // URL is built after the activity has received it.
        controller.newIntent(search);
        String url = activity.buildPageUrl(0);
        // %20 is the encoded space of "blue sky" and %3Cb%3E would be an encoded <b>, so the URL
        // must carry the plain tag, not the marked extra data.
        assertTrue(url, url.contains("search_tag=blue%20sky"));
        assertFalse(url, url.contains("%3Cb%3E"));
    }
}
