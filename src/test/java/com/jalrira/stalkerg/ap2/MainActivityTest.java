/*
 * Robolectric tests of the gallery's main screen against the shared test server, covering loading
 * and paging, search, the filter screen round trip, the day-top shortcut, the update offer, the
 * app-open ping and purchase results. Most tests start MainActivity through startMain, wait on the
 * looper for background loads, and then assert on the query parameters that buildPageUrl produces
 * rather than on the server's answers. One test swaps gallery.server for a socket that drops every
 * connection and restores it afterwards.
 */
package com.jalrira.stalkerg.ap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.larswerkman.lobsterpicker.LobsterPicker;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends GalleryTestBase {

    /** Every loaded grid page in the pager has its posts. */
    static boolean pagesLoaded(ViewPager pager) {
        // Only pager children that hold a gridview are checked; any such child with an empty
        // adapter means its page is still loading.
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = pager.getChildAt(i).findViewById(R.id.gridview);
            if (grid != null && grid.getAdapter().getCount() == 0) {
                return false;
            }
        }
        // At least three children must exist, so a pager that has built only one or two pages does
        // not yet count as loaded.
        return pager.getChildCount() > 2;
    }

    @Test
    public void startLoadsTheFirstPageSizedFromTheScreen() throws Exception {
        final MainActivity activity = startMain(new Intent());
        assertNotNull(((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getLogo());
        assertTrue(MainActivity.postsPerPage > 0);
        // Page 1 holds exactly postsPerPage posts, so the requested page size is the one used.
        assertEquals(MainActivity.postsPerPage, posts(activity).posts.size());
        // 30 posts: max_pages from the server sets the page count
        final ViewPager pager = activity.findViewById(R.id.pager);
        // Ceiling division of the server's 30 posts: with 12 posts per page, (30 + 11) / 12 = 3
        // pages.
        final int pages = (30 + MainActivity.postsPerPage - 1) / MainActivity.postsPerPage;
        waitUntil(() -> pager.getAdapter().getCount() == pages);
        assertEquals("Page 1/" + pages, pager.getAdapter().getPageTitle(0));
        // A drawable in the first cell shows that the preview image itself has loaded, not just
        // the post list.
        waitUntil(() -> ((ImageView) grid(activity).getChildAt(0)).getDrawable() != null);

        String first = activity.buildPageUrl(0);
        assertTrue(first, first.contains("/pictures/view_posts/0?"));
        assertTrue(first, first.contains("posts_per_page=" + MainActivity.postsPerPage));
        // Only later pages add without_count=1; the first request leaves it out.
        assertFalse(first, first.contains("without_count"));
        // pages 1 and 2 loaded: the next one carries page 2's last post date
        waitUntil(() -> pagesLoaded(pager));
        // Built in page order before the third page's URL; the result itself is not used.
        activity.buildPageUrl(1);
        String third = activity.buildPageUrl(2);
        assertTrue(third, third.contains("without_count=1"));
        assertTrue(third, third.contains("last_post_date="));
        // The third page (index 2) names index 1 in last_page, the page whose last post date it
        // sends.
        assertTrue(third, third.contains("last_page=1"));
    }

    @Test
    public void pageFieldJumpsAndABadNumberGoesToPageOne() {
        MainActivity activity = startMain(new Intent());
        ViewPager pager = activity.findViewById(R.id.pager);
        // More than three pages must exist, or a jump to page 3 could not land.
        waitUntil(() -> pager.getAdapter().getCount() > 3);
        EditText page = activity.findViewById(R.id.edit_text_page_number);
        page.setText("3");
        page.onEditorAction(EditorInfo.IME_ACTION_GO);
        // The field is one-based: typing 3 selects pager item 2.
        assertEquals(2, pager.getCurrentItem());
        page.setText("three");
        page.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Text that is not a number falls back to item 0.
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void aPageDroppedWhileItsLoadRetriesLetsLaterLoadsThrough() throws Exception {
        MainActivity activity = startMain(new Intent());
        ViewPager pager = activity.findViewById(R.id.pager);
        waitUntil(() -> pager.getAdapter().getCount() > 5 && pagesLoaded(pager));
        // the server is down: it takes each connection and closes it, so page 5's load retries
        AtomicInteger tries = new AtomicInteger();
        // Bound to loopback on a free port with a backlog of 50. Leaving the try closes the
        // socket, which makes accept throw and ends the thread.
        try (ServerSocket down = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    for (;;) {
                        down.accept().close();
                        // Counting accepted connections lets the test see the load retrying.
                        tries.incrementAndGet();
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            }).start();
            System.setProperty("gallery.server", "http://127.0.0.1:" + down.getLocalPort());
            EditText page = activity.findViewById(R.id.edit_text_page_number);
            page.setText("5");
            page.onEditorAction(EditorInfo.IME_ACTION_GO);
            // More than 100 connections shows that page 5's load keeps retrying rather than giving
            // up.
            waitUntil(() -> tries.get() > 100);
            page.setText("1");
            page.onEditorAction(EditorInfo.IME_ACTION_GO);
            // Jumping back to page 1 drops page 5 from the pager while its load still retries.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restored even when the test fails, so later tests reach the real test server again.
            System.setProperty("gallery.server", server.baseUrl());
        }
        MenuItem item = ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(R.id.action_search);
        // With the server back, a search must still load, so a retrying load for a dropped page
        // cannot block later loads.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("sword", true);
        waitUntil(() -> grid(activity).getAdapter().getCount() > 0);
        assertTrue(activity.buildPageUrl(0).contains("search_tag=sword"));
    }

    @Test
    public void searchSubmitReloadsWithTheTagAndCollapseClearsIt() {
        MainActivity activity = startMain(new Intent());
        ViewPager pager = activity.findViewById(R.id.pager);
        Toolbar toolbar = activity.findViewById(R.id.my_awesome_toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        item.expandActionView();
        // Kept to prove that a submitted query installs a new adapter instead of reusing the old
        // one.
        PagerAdapter before = pager.getAdapter();
        ((SearchView) item.getActionView()).setQuery("cat", true);
        assertNotSame(before, pager.getAdapter());
        assertTrue(activity.buildPageUrl(0).contains("search_tag=cat"));
        item.collapseActionView();
        // Collapsing the search view removes the tag from the next URL.
        assertFalse(activity.buildPageUrl(0).contains("search_tag"));
    }

    @Test
    public void filtersRoundTripSendsEveryFilter() {
        // The extra pre-selects size sorting, which the filter screen must show as its checked
        // radio button.
        Intent sorted = new Intent().putExtra("org.example.ap.search_sort_by", "size");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, sorted).setup().get();
        main.findViewById(R.id.action_filters).performClick();
        // The filters button starts FiltersActivity with the current filters in the intent.
        Intent toFilters = shadowOf(main).getNextStartedActivity();
        assertEquals(FiltersActivity.class.getName(), toFilters.getComponent().getClassName());

        FiltersActivity filters = Robolectric.buildActivity(FiltersActivity.class, toFilters).setup().get();
        assertTrue(((RadioButton) filters.findViewById(R.id.sort_by_size)).isChecked());
        ((RadioGroup) filters.findViewById(R.id.sorted_by_group)).check(R.id.sort_by_rating);
        ((RadioGroup) filters.findViewById(R.id.how_recent_group)).check(R.id.recent_past_month);
        ((CheckBox) filters.findViewById(R.id.ext_gif)).setChecked(true);
        ((CheckBox) filters.findViewById(R.id.ext_png)).setChecked(true);
        ((CheckBox) filters.findViewById(R.id.wallpapers_search)).setChecked(true);
        ((CheckBox) filters.findViewById(R.id.color_search)).setChecked(true);
        LobsterPicker picker = filters.findViewById(R.id.picker);
        picker.setColor(Color.rgb(200, 40, 40));
        // The colour is read back from the picker and expected in the URL as red_green_blue
        // followed by _150.
        int picked = picker.getColor();
        shadowOf(filters).clickMenuItem(R.id.filters_action_done);

        // Done starts MainActivity with the chosen filters rather than returning a result.
        Intent back = shadowOf(filters).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        MainActivity filtered = startMain(back);
        String url = filtered.buildPageUrl(0);
        // The text of the filter screen's width field is what the URL must carry as res_x.
        String screenX = ((EditText) filters.findViewById(R.id.resolution_width)).getText().toString();
        for (String part : new String[]{"order_by=rating", "ldate=2", "ext_gif=gif", "ext_png=png",
                "res_x=" + screenX, "res_x_n=1", "res_y_n=1", "aspect=",
                "color=" + Color.red(picked) + "_" + Color.green(picked) + "_" + Color.blue(picked) + "_150"}) {
            assertTrue(url + " lacks " + part, url.contains(part));
        }
        // Only ticked extensions are sent, so the unticked jpg is absent.
        assertFalse(url, url.contains("ext_jpg"));
    }

    @Test
    public void dayTopSortsByRatingOverThePastDay() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.action_day_top).performClick();
        // newIntent hands the started intent to the same activity instance, as a running
        // MainActivity would receive it.
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        String url = activity.buildPageUrl(0);
        // Day top expects rating order with ldate=3, while the past-month choice in the filters
        // test sends ldate=2.
        assertTrue(url, url.contains("order_by=rating") && url.contains("ldate=3"));
    }

    @Test
    public void updateCheckOffersANewerVersionAndDownloadsIt() throws Exception {
        grantStorage();
        // Storage permission and the save directory are needed because the update is downloaded
        // there as update.apk.
        new File(PictureActivity.getSaveDirectory(org.robolectric.RuntimeEnvironment.getApplication())).mkdirs();
        // The server now reports version 2 named 2.0, newer than the app's 1.0. The finally block
        // puts version 1 back, so other tests see no dialog.
        server.setAppVersion(2, "2.0");
        try {
            MainActivity activity = startMain(new Intent());
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            String message = shadowOf(dialog).getMessage().toString();
            assertTrue(message, message.contains("1.0") && message.contains("2.0"));

            // The negative button opens the app's web page; idling lets the click reach
            // startActivity.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent site = shadowOf(activity).getNextStartedActivity();
            assertEquals("https://gallery.example/android_app", site.getDataString());

            // The same dialog is used again. The positive button downloads the package in the
            // background, then starts an install intent whose URI comes from the app's
            // FileProvider.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("com.jalrira.stalkerg.ap2.provider", install.getData().getAuthority());
            assertTrue(new File(PictureActivity.getSaveDirectory(activity), "update.apk").length() > 0);
        } finally {
            server.setAppVersion(1, "1.0");
        }
    }

    @Test
    public void noDialogWithoutANewerVersion() {
        startMain(new Intent());
        // With the server at version 1, no dialog has appeared by the time the first page's posts
        // are shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startPingsAppOpen() {
        // The count is taken from the current total because every test that starts MainActivity
        // adds to the same server counter.
        int before = server.appOpens();
        startMain(new Intent());
        waitUntil(() -> server.appOpens() > before);
    }

    @Test
    public void purchaseResultRemovesAdsAndBadDataToasts() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A result carrying productId remove_ads_month sets the static adsRemoved flag, which
        // resetApp clears before each test.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("productId", "remove_ads_month").toString()));
        assertTrue(MainActivity.adsRemoved);

        // Purchase data that is not JSON ends in a toast instead of an exception.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "not json"));
        assertEquals("Failed to parse purchase data.", ShadowToast.getTextOfLatestToast());
    }
}
