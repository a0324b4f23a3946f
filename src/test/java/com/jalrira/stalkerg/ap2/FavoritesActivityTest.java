/*
 * Robolectric tests of FavoritesActivity, the favorite folder list of a logged-in user. They cover
 * opening it from the drawer, the fixed All favorites first row, opening a folder as MainActivity
 * search extras, and adding, renaming and deleting folders, each followed by a reload. The static
 * helpers wait for the list to settle, build rows through the adapter and press row and dialog
 * buttons, so each test reads as a series of user steps.
 */
package com.jalrira.stalkerg.ap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FavoritesActivityTest extends GalleryTestBase {

    /** Waits until the list is loaded and idle, then returns its rows' texts. */
    static List<String> rows(FavoritesActivity fav) {
        ListView list = fav.findViewById(R.id.listView);
        // The loading panel going GONE marks the end of a load; a non-null adapter alone could
        // still belong to an earlier load.
        waitUntil(() -> list.getAdapter() != null && fav.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are cast to String, since rows are folder names.
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    static View row(FavoritesActivity fav, int i) {
        ListView list = fav.findViewById(R.id.listView);
        // A null convertView makes the adapter build a fresh row, so its buttons can be pressed
        // even when the row is not laid out.
        return list.getAdapter().getView(i, null, list);
    }

    static Intent clickRow(FavoritesActivity fav, int i) {
        ((ListView) fav.findViewById(R.id.listView)).performItemClick(row(fav, i), i, i);
        return shadowOf(fav).getNextStartedActivity();
    }

    @Test
    public void foldersListOpensAFolderOrAllFavorites() {
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, logIn("alice", "alice123")).setup();
        shadowOf(main.get()).clearNextStartedActivities();
        main.get().findViewById(R.id.fav_folders).performClick();
        Intent toFavorites = shadowOf(main.get()).getNextStartedActivity();
        FavoritesActivity fav = Robolectric.buildActivity(FavoritesActivity.class, toFavorites).setup().get();
        // Only the first three rows are checked, so any further folders on the account do not
        // matter.
        assertEquals(List.of("All favorites", "cats", "sky"), rows(fav).subList(0, 3));
        // The All favorites row hides its delete button, while folder rows show their edit button.
        assertEquals(View.GONE, row(fav, 0).findViewById(R.id.delete_button).getVisibility());
        assertEquals(View.VISIBLE, row(fav, 1).findViewById(R.id.edit_button).getVisibility());

        Intent all = clickRow(fav, 0);
        // All favorites sets only the favorite_by extra; a folder row adds the folder name as a
        // second extra.
        assertEquals("1", all.getStringExtra("org.example.ap.search_favorite_by"));
        assertFalse(all.hasExtra("org.example.ap.search_favorite_folder"));
        Intent cats = clickRow(fav, 1);
        assertEquals(MainActivity.class.getName(), cats.getComponent().getClassName());
        assertEquals("1", cats.getStringExtra("org.example.ap.search_favorite_by"));
        assertEquals("cats", cats.getStringExtra("org.example.ap.search_favorite_folder"));
        // The folder intent is delivered to MainActivity to check that both extras reach the page
        // URL.
        main.newIntent(cats);
        String url = main.get().buildPageUrl(0);
        assertTrue(url, url.contains("favorite_by=1&favorite_folder=cats"));
    }

    static AlertDialog clickRowButton(FavoritesActivity fav, String name, int button) {
        // The row is found by name, so the test does not depend on the order the server returns.
        row(fav, rows(fav).indexOf(name)).findViewById(button).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void add(FavoritesActivity fav, String name) {
        ((EditText) fav.findViewById(R.id.editText)).setText(name);
        fav.findViewById(R.id.button).performClick();
    }

    /** Carol's folders are edited only here; names are unique per run. */
    static FavoritesActivity openAsCarol() throws Exception {
        // FavoritesActivity is built directly, not from MainActivity, so loadToken is called here
        // after logIn has written AuthFiles.
        logIn("carol", "carol123");
        MainActivity.loadToken(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(FavoritesActivity.class).setup().get();
    }

    @Test
    public void addRenameAndDeleteAFolderReloadTheList() throws Exception {
        FavoritesActivity fav = openAsCarol();
        // nanoTime gives a folder name no earlier run has created.
        String name = "f" + System.nanoTime();
        List<String> before = rows(fav);
        add(fav, name);
        assertTrue(rows(fav).contains(name));

        AlertDialog rename = clickRowButton(fav, name, R.id.edit_button);
        EditText field = (EditText) ((ViewGroup) rename.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(name, field.getText().toString());
        field.setText(name + "x");
        // the reload waits behind the rename; meanwhile a tap on the shown row still opens it
        CountDownLatch renamed = holdSerialQueue();
        confirm(rename);
        CountDownLatch hold = holdSerialQueue();
        renamed.countDown();
        // Waits for the folders field to hold one entry before tapping, while the reload is still
        // held.
        waitUntil(() -> fav.folders.size() == 1);
        ListView list = fav.findViewById(R.id.listView);
        View shown = list.getChildAt(1);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A synthetic down and up 5 px inside the second child, which still shows the old name
            // because the reload has not run.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, shown.getTop() + 5, 0));
        }
        // Idling for a second lets the list turn the tap into an item click before the reload is
        // released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        hold.countDown();
        // The tapped row opens the folder under its old name, since the list was not yet reloaded.
        assertEquals(name, shadowOf(fav).getNextStartedActivity().getStringExtra("org.example.ap.search_favorite_folder"));
        assertTrue(rows(fav).contains(name + "x"));
        assertFalse(rows(fav).contains(name));

        confirm(clickRowButton(fav, name + "x", R.id.delete_button));
        // each reload starts again from All favorites: nothing is listed twice
        assertEquals(before, rows(fav));
    }

    @Test
    public void refusedFolderNamesToastTheServerMessage() throws Exception {
        FavoritesActivity fav = openAsCarol();
        List<String> before = rows(fav);
        // An empty name is not refused before sending, so the toast awaited is the server's
        // message and the list stays the same.
        add(fav, "");
        waitUntil(() -> "Folder name is empty".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, rows(fav));
    }
}
