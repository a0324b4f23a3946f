/*
 * Shows the gallery's posts as pages in a ViewPager, with a side drawer for search filters, login,
 * favorites and settings. Search parameters arrive through intents (a search action or filter
 * extras), handleIntent stores them in fields, and buildPageUrl turns them into one request URL
 * per page. resetPager drops every page so all of them are fetched again. Static state (picasso,
 * httpClient, authToken, loggedIn, postsPerPage and the thumbnail sizes) is set here and read by
 * other classes. initNetworking must run before any request, and sizeThumbnails must run before
 * resetPager so pages ask for the right post count. Background tasks report the app open, check
 * for a newer app version, and download and install the update APK.
 */
package com.jalrira.stalkerg.ap2;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the connection-failure listener only to log the failure and show a toast.
 */
public class MainActivity extends AppCompatActivity
        implements GoogleApiClient.OnConnectionFailedListener
{
    private DrawerLayout drawerLayout;
    private LinearLayout leftDrawer;
    /**
     * Ties the drawer to the toolbar's navigation icon; it is synced in onPostCreate and gets
     * configuration changes so the icon matches the drawer state.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Registered for "registrationComplete" in onResume only while logged in, and unregistered in
     * onPause.
     */
    private BroadcastReceiver registrationReceiver;
    /**
     * The postsPerPage value restored from saved state; after the thumbnails are resized, it lets
     * the current page be mapped to the page showing roughly the same posts.
     */
    public int imagesPerPage;


    /**
     * Replaced by a new adapter on every resetPager, which makes the ViewPager discard all of its
     * page fragments.
     */
    PagerAdapter pagerAdapter;
    ViewPager pager;
    /**
     * Up to six (page number, last post date) pairs, newest first, filled by addPageDate and read
     * by buildPageUrl to send the previous page's cursor; it stays null until the first
     * resetPager.
     */
    private ArrayList<Pair<Integer, String>> pageDates;


    /**
     * Image loader backed by an OkHttp client that requests WebP; created once by initNetworking
     * and shared app-wide.
     */
    public static Picasso picasso;
    /**
     * Client for the plain API calls and the update download; created once by initNetworking.
     */
    public static OkHttpClient httpClient;

    /**
     * Starts at 20 until sizeThumbnails derives it from the pager's size; it is sent as
     * posts_per_page in every page URL.
     */
    public static int postsPerPage = 20;

    /**
     * Index of the last page, so the adapter shows maxPages + 1 pages; it is restored from saved
     * state and changed by setMaxPages.
     */
    private int maxPages = 1;
    /**
     * Page number passed to the most recent buildPageUrl call; the date cursor is sent only when a
     * later page is built.
     */
    private int lastPage = 0;
    /**
     * Counts page selections for the cycle in onPageSelected; it resets to 0 when that cycle
     * completes.
     */
    private int adLoadCount = 0;
    /**
     * Number of saved-state events, capped at 11 and stored in SettingsFile as appReloaded
     * together with appRated.
     */
    int reloadCount = 0;  // for rate
    boolean appRated = false;
    final int pageSizeDefault = 10;
    /**
     * Read from the package info in onCreate and sent as app_version_number with each page
     * request.
     */
    public static int appVersionCode = 0;
    public static boolean adsRemoved = false;

    private SearchView searchView;
    /**
     * Set true by loadToken when a stored token exists, and set false only by the logout handler.
     */
    public static boolean loggedIn=false;
    /**
     * Read in onCreate to choose the starting value of adsRemoved.
     */
    public static boolean wasRestored=false;

    /* tags parameters */
    private String searchTag = "";
    /**
     * Server language code; onCreate sets it from the device locale, maps "ja" to "jp" and falls
     * back to "en".
     */
    private String language = "en";
    /**
     * From this field on, a null search parameter is left out of the URL, and an empty searchTag
     * is also left out; a value of "" for the others is still sent, with no value.
     */
    private String sortBy = "date";
    private String howRecent = "0";
    private String resX = "";
    private String resY = "";
    private String color = "";
    private String user = "";
    private String stars = "";
    private String favoriteBy = null;
    private String favoriteFolder = null;
    private String extJpg = null;
    private String extPng = null;
    private String extGif = null;
    /**
     * Token from the AuthFiles preferences; empty when logged out, and sent by UpdateCheckTask.
     */
    public static String authToken="";
    /**
     * When true, buildPageUrl parses resX and resY as numbers, so both must then hold numeric
     * text.
     */
    private Boolean wallpapersSearch = false;
    /* end of tags parameters */

    // these two MUST stay the same, or else thumbnails may have different resolutions
    public static int itemWidth;
    /**
     * Set together with itemWidth by sizeThumbnails; the two always get the same value, so
     * thumbnails stay square.
     */
    public static int itemHeight;
    /**
     * Vertical space between thumbnail rows, computed by sizeThumbnails.
     */
    public static int itemGap;

    /**
     * Finds a square thumbnail size and how many thumbnails fit in the pager below its title
     * strip. For example, at density 2 on a 1080×1800 pager with a 100 px strip: usable height is
     * 1700, items are 300 px with an 8 px gap, rows = 1700/308 = 5, columns = 3, postsPerPage =
     * 15, and itemGap = (1700 − 1500)/6 = 33. It overwrites the static itemWidth, itemHeight,
     * itemGap and postsPerPage.
     */
    public static void sizeThumbnails(Context c, View pl, PagerTitleStrip ts)
    {
        /* Now calculate width based on pixels per dip */
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        // Pixels per dip, used to turn the 150 dip target and the 4 dip gap into pixels, rounded
        // to the nearest pixel.
        float scale_factor = c.getResources().getDisplayMetrics().density;

        float minImageSizeInDip = 150;
        float minGap = 4;

        Rect tsRect = new Rect();
        // Only the visible part of the title strip is measured; its height is subtracted from the
        // pager height to get the space for thumbnails.
        ts.getLocalVisibleRect(tsRect);

        itemWidth = (int) (minImageSizeInDip * scale_factor + 0.5f);
        itemHeight = (int) (minImageSizeInDip * scale_factor + 0.5f);
        int minGapPx = (int) (minGap * scale_factor + 0.5f);

        // Integer division counts whole rows only; for example, 1700/308 gives 5.
        int rows = (pl.getHeight() - tsRect.height()) / (itemHeight + minGapPx);

        // Columns are whole thumbnails that fit the width; any spare width is not spread between
        // them.
        postsPerPage = (int) Math.floor(((float)(pl.getWidth()) /itemWidth)) * rows;
        // Spreads the leftover height evenly over rows + 1 gaps, one above each row plus one below
        // the last.
        itemGap = ((pl.getHeight() - tsRect.height()) - itemHeight * rows) / (rows + 1);

        // Example at density 2 with 500 px usable and 1080 px wide: rows = 1, so size = (500 −
        // 24)/2 = 238 and postsPerPage = (500/246)·(1080/238) = 2·4 = 8.
        if (rows < 2)
        {
            // shrink thumbnails so that two rows fit
            itemHeight = (pl.getHeight() - tsRect.height() -minGapPx*3)/2;
            itemWidth = (pl.getHeight() - tsRect.height() -minGapPx*3)/2;
            postsPerPage = ((pl.getHeight() - tsRect.height()) / (itemHeight + minGapPx))*( pl.getWidth() /(itemWidth));
            itemGap = minGapPx;
        }
        else if (rows == 2)
        {
            // more than half a row left over: shrink thumbnails so that three rows fit
            if ((pl.getHeight() - tsRect.height()) - rows*itemHeight > itemHeight/2) {
                itemHeight = (pl.getHeight() - tsRect.height() - minGapPx * 4) / 3;
                itemWidth = (pl.getHeight() - tsRect.height() - minGapPx * 4) / 3;
                postsPerPage = ((pl.getHeight() - tsRect.height()) / (itemHeight + minGapPx)) * (pl.getWidth() / (itemWidth));
                itemGap = minGapPx;
            }
        }
    }

    /**
     * Removes the stored login from AuthFiles, marks the push token as not sent, and empties
     * authToken; loggedIn is not changed here, so the caller has to set it.
     */
    public static void clearAuth(Context c)
    {
        try {
            SharedPreferences sp = c.getSharedPreferences("AuthFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("token");
            editor.remove("user_id");
            editor.remove("avatar_url");
            editor.remove("username");
            // commit writes synchronously, so the removed token is already gone if loadToken runs
            // right afterwards.
            editor.commit();

            PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("sentTokenToServer", false).apply();

            authToken = "";
        } catch (NullPointerException npe)
        {
            // A NullPointerException stops the remaining steps and is only printed.
            npe.printStackTrace();
        }
    }

    /**
     * Loads the search state from an intent and then refreshes the login state; the caller must
     * call resetPager afterwards for the pages to use it.
     */
    private void handleIntent(Intent intent)
    {
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            // Search suggestions put the tag in the extra-data field; this path replaces only the
            // tag and keeps every other filter as it was.
            searchTag = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
            // strip bold markup from the suggestion
            searchTag = searchTag.replace("<b>", "");
            searchTag = searchTag.replace("</b>", "");


            if (searchView != null)
                searchView.setQuery(searchTag, false);


            // Moves focus off the search field so it does not keep the keyboard open.
            findViewById(R.id.mainLayout).requestFocus();
        } else
        {
            // Every filter is overwritten, so a missing extra becomes null and its parameter is
            // dropped from the URL; for example, the "day top" entry sets only sort and recency.
            searchTag = intent.getStringExtra("org.example.ap.tag_name");
            sortBy = intent.getStringExtra("org.example.ap.search_sort_by");
            howRecent = intent.getStringExtra("org.example.ap.search_how_recent");
            resX = intent.getStringExtra("org.example.ap.search_res_x");
            resY = intent.getStringExtra("org.example.ap.search_res_y");
            color = intent.getStringExtra("org.example.ap.search_color");
            user = intent.getStringExtra("org.example.ap.search_user");
            stars = intent.getStringExtra("org.example.ap.search_stars");
            wallpapersSearch = intent.getBooleanExtra("org.example.ap.wallpapers_search", false);

            favoriteBy = intent.getStringExtra("org.example.ap.search_favorite_by");
            favoriteFolder = intent.getStringExtra("org.example.ap.search_favorite_folder");
            extJpg = intent.getStringExtra("org.example.ap.search_ext_jpg");
            extPng = intent.getStringExtra("org.example.ap.search_ext_png");
            extGif = intent.getStringExtra("org.example.ap.search_ext_gif");
        }
        // Later code calls length() and equals() on searchTag, so it is never left null.
        if (searchTag == null)
            searchTag = "";

        try {
            // Picks up a token saved since the last check.
            loadToken(this);
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * A download that gets an error status has failed: the response is closed and an IOException
     * thrown, so the error body is never saved as the file.
     */
    static void requireSuccess(Response response) throws IOException
    {
        // OkHttp counts only status codes 200 to 299 as successful.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Error status from the server");
        }
    }

    /**
     * Builds the shared clients once per process; later calls reuse them. It must run before
     * picasso or httpClient is used, as onCreate does.
     */
    public static void initNetworking(Context context)
    {
        if (picasso == null)
        {
            // Starts from the modern TLS cipher suites and adds two ECDHE-RSA CBC suites so that
            // hosts which offer only those can still connect.
            List<CipherSuite> cipherSuites = new ArrayList<CipherSuite>();

            ConnectionSpec spec = ConnectionSpec.MODERN_TLS;

            cipherSuites.addAll(spec.cipherSuites());
            cipherSuites.add(CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA);
            cipherSuites.add(CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA);

            spec = new ConnectionSpec.Builder(spec)
                    .cipherSuites(cipherSuites.toArray(new CipherSuite[0]))
                    .build();

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().addInterceptor(new ServerSetting());
            // Cleartext is kept as a second spec, so plain http image URLs are loaded as well.
            clientBuilder.connectionSpecs(Arrays.asList(spec, ConnectionSpec.CLEARTEXT)).addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request.Builder requestBuilder = chain.request().newBuilder();

                    // Enum valueOf either returns the constant or throws, so each image request
                    // goes on with an Accept header asking for WebP.
                    Bitmap.CompressFormat requestFormat = Bitmap.CompressFormat.valueOf("WEBP");
                    if (requestFormat != null) {
                        return chain.proceed(
                                requestBuilder.addHeader(
                                        "Accept",
                                        "image/webp").build());
                    }

                    return chain.proceed(requestBuilder.build());
                }
            });

            OkHttpClient okHttpClient = clientBuilder.build();

            Picasso.Builder picassoBuilder = new Picasso.Builder(context);
            // Picasso downloads through the customised OkHttp client instead of its default one.
            picassoBuilder.downloader(new OkHttp3Downloader(okHttpClient));
            picasso = picassoBuilder.build();
        }
        // Built separately, with only the ServerSetting interceptor and the default connection
        // specs.
        if (httpClient == null)
            httpClient = new OkHttpClient.Builder().addInterceptor(new ServerSetting()).build();

        // Called on every initNetworking call, not only when the clients are first built.
        PictureActivity.createDownloadChannel(context);
    }

    /**
     * If no token is stored it returns without touching authToken or loggedIn, so an earlier
     * logged-in state stays until logout clears it.
     */
    public static void loadToken(Context c) throws URISyntaxException
    {
        SharedPreferences sp = c.getSharedPreferences("AuthFiles", Context.MODE_PRIVATE);
        String token = sp.getString("token", null);

        if (token == null)
            return;
        authToken = token;
        loggedIn = true;
    }

    private Uri.Builder buildBaseUri()
    {
        // Base of every page URL; buildPageUrl appends the page number as the next path segment.
        Uri.Builder ub = new Uri.Builder();
        ub.scheme("https")
                .authority("gallery.example")
                .appendPath("pictures")
                .appendPath("view_posts");

        return ub;
    }

    /**
     * Starts over with no cursors and a new adapter, so every page fragment is recreated and
     * fetched with the current parameters. pager must already be assigned, which
     * onCreateOptionsMenu does.
     */
    public void resetPager()
    {
        Log.v("MainActivity", "clear_pager start");

        pageDates = new ArrayList<Pair<Integer, String>>();
        final FragmentManager fManager = getSupportFragmentManager();
        pagerAdapter = new PageFragmentAdapter(fManager);
        // Keeps one page on each side of the current one alive.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(pagerAdapter);

        pagerAdapter.notifyDataSetChanged();

        Log.v("MainActivity", "clear_pager end");
    }

    /**
     * Builds the request URL for one zero-based page from the current search fields. As side
     * effects it moves focus to the main layout, hides the keyboard, and records pageno as
     * lastPage.
     */
    public String buildPageUrl(int pageno)
    {
        findViewById(R.id.mainLayout).requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null && searchView !=null)
        {
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }

        Uri.Builder ub = buildBaseUri();
        // Example: page 2 with lang "en" and 15 posts per page gives
        // .../view_posts/2?type=json&lang=en&app_version_number=…&posts_per_page=15, followed by
        // the optional filters.
        ub.appendPath(Integer.toString(pageno)).
                appendQueryParameter("type", "json").
                appendQueryParameter("lang", language).
                appendQueryParameter("app_version_number", "" + appVersionCode).
                appendQueryParameter("posts_per_page", Integer.toString(postsPerPage));

        if (searchTag.length() != 0)
            ub.appendQueryParameter("search_tag", searchTag);
        if (sortBy != null)
            ub.appendQueryParameter("order_by", sortBy);
        if (howRecent != null)
            ub.appendQueryParameter("ldate", howRecent);
        if (resX != null)
            ub.appendQueryParameter("res_x", resX);
        if (resY != null)
            ub.appendQueryParameter("res_y", resY);
        if (color != null)
            ub.appendQueryParameter("color", color);
        if (user != null)
            ub.appendQueryParameter("user", user);
        if (stars != null)
            ub.appendQueryParameter("stars_by", stars);
        if (extJpg != null)
            ub.appendQueryParameter("ext_jpg", extJpg);
        if (extPng != null)
            ub.appendQueryParameter("ext_png", extPng);
        if (extGif != null)
            ub.appendQueryParameter("ext_gif", extGif);

        // Favorite filters are sent only while logged in, so after logout the same fields are
        // ignored.
        if (favoriteBy != null && loggedIn)
            ub.appendQueryParameter("favorite_by", favoriteBy);
        if (favoriteFolder != null && loggedIn)
            ub.appendQueryParameter("favorite_folder", favoriteFolder);

        // Wallpaper search asks for a matching aspect ratio; for example, 1920/1080 is formatted
        // with at most two decimals as 1.78.
        if (wallpapersSearch)
        {
            ub.appendQueryParameter("res_x_n", "1").
                    appendQueryParameter("res_y_n", "1");

            float wNow = Float.parseFloat(resX);
            float hNow = Float.parseFloat(resY);

            ub.appendQueryParameter("aspect", new DecimalFormat("###.##").format(wNow/hNow));
        }

        // Only the first page asks the server for the total count.
        if (pageno > 0)
            ub.appendQueryParameter("without_count", "1");

        // Sends the stored last-post date of the page before this one, and only when moving to a
        // later page. For example, after addPageDate(3, d) and lastPage 3, page 4 gets
        // last_post_date=d&last_page=3, while going back to page 2 sends neither. Each matching
        // entry appends its pair.
        if (pageDates != null && pageno > lastPage) {
            for (Pair<Integer, String> pd : pageDates) {
                if (pd.first == pageno - 1) {
                    ub.appendQueryParameter("last_post_date", pd.second);
                    ub.appendQueryParameter("last_page", "" + pd.first);
                }
            }
        }
        // Updated on every call, so whether a cursor is sent depends on the order in which pages
        // are built, not only on the page requested.
        lastPage = pageno;


        return ub.toString();
    }

    /**
     * Sets the last page index reported for the current search; -1 is stored as 0, which means a
     * single page. The same value returns early so the adapter is not notified again.
     */
    public void setMaxPages(int pages)
    {
        Log.v("setMaxPages:", "" + pages);
        if (maxPages == pages)
            return;

        if (pages == -1)
            maxPages = 0;
        else
            maxPages = pages;


        pager = (ViewPager)findViewById(R.id.pager);

        // Polls once a second on the calling thread until the pager view exists.
        while (pager == null)
        {
            SystemClock.sleep(1000);
            pager = (ViewPager)findViewById(R.id.pager);
        }

        if (pagerAdapter != null)
        {
            // Makes the adapter report the new count of maxPages + 1 pages.
            pagerAdapter.notifyDataSetChanged();

        }
    }


    /**
     * On API 23 and later without write permission, it only asks for the permission (request code
     * 200) and does not download. Otherwise it saves the APK into the directory PictureActivity
     * reports.
     */
    public void downloadUpdate(String url)
    {
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED))
        {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
        }
        else
        {
            new UpdateDownloadTask().execute(url, PictureActivity.getSaveDirectory(getApplicationContext()));
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        Log.d("GoogleApi", "onConnectionFailed:" + connectionResult);

        Toast.makeText(this, "google play services error", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1001 carries an in-app purchase result whose JSON holds the productId.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");

                    Toast toast = Toast.makeText(getApplicationContext(),
                            "You have bought the " + sku + ". Excellent choice, adventurer!", Toast.LENGTH_SHORT);

                    toast.show();
                    // Either ad-removal product turns off the page-selection counting in the pager
                    // listener.
                    if (sku.equals("remove_ads") || sku.equals("remove_ads_month") )
                        adsRemoved = true;
                }
                catch (JSONException e) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Failed to parse purchase data.", Toast.LENGTH_LONG);
                    toast.show();
                    e.printStackTrace();
                }
            }
        }
    }


    // This is called when your screen rotates.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the drawer indicator in step with the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.v("MainActivity", "before onCreate");
        super.onCreate(savedInstanceState);

        // Page fragments the system restores would duplicate the ones the new adapter creates,
        // because the adapter saves no state; so every restored PostGridFragment is removed before
        // the layout is set.
        final FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();

        if (fragments != null)
        {
            final FragmentTransaction transaction = fm.beginTransaction();
            for (Fragment fragment : fragments)
            {
                if (fragment instanceof PostGridFragment)
                    transaction.remove(fragment);
            }
            transaction.commitAllowingStateLoss();
        }

        Log.v("MainActivity", "after onCreate");


        setContentView(R.layout.activity_main);

        // maxPages and the old posts-per-page value come back from onSaveInstanceState under the
        // same keys.
        if (savedInstanceState != null) {
            maxPages = savedInstanceState.getInt("arg_max_pages");
            imagesPerPage = savedInstanceState.getInt("arg_image_per_page");
            Log.d("MainActivity", "MaxPages = " + maxPages);
        }
        try
        {
            // Sent with every page request as app_version_number.
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        toolbar.setLogo(R.drawable.head_cat);

        // Locale codes not on the supported list fall back to English; Japanese is mapped to the
        // server's "jp".
        language = Locale.getDefault().getLanguage();
        if (language.equals("ja"))
        {
            language = "jp";
        }
        List<String> supportedLanguages = Arrays.asList("ru", "en", "jp", "es", "de", "fr");
        if (!supportedLanguages.contains(language))
            // Non-targeted language default to English
            language = "en";

        // Uses the application context so the shared clients don't hold this activity.
        initNetworking(getApplicationContext());

        leftDrawer = (LinearLayout) findViewById(R.id.left_drawer);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.drawer_open,
                R.string.drawer_close
                ) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.setTitle(R.string.app_name);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.setTitle(R.string.drawer_menu);
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);


        // Runs before the tasks below, because it fills searchTag and loads the token that
        // UpdateCheckTask sends.
        handleIntent(getIntent());
        SharedPreferences sp = getSharedPreferences("SettingsFile", Context.MODE_PRIVATE);
        reloadCount = sp.getInt("appReloaded", 0);
        appRated = sp.getBoolean("appRated", false);
        // Only a launch without a search tag reports the app open and checks for updates; searches
        // opened with a tag skip both.
        if (searchTag.equals(""))
        {
            new AppOpenTask().execute("fuck google");
            new UpdateCheckTask().execute();
        }


        // Starting value only: onActivityResult and, when logged in, onCreateOptionsMenu can
        // change it later.
        if (!wasRestored)
        {
            adsRemoved = false;

        }
        else
        {
            adsRemoved = true;
        }

        // Asks for both storage permissions with request code 200; when write access is granted,
        // onRequestPermissionsResult restarts the app.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED))
        {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
        }
    }

    /**
     * Besides the search menu, this wires the drawer entries, the page-number field and the pager
     * listener, then sizes the thumbnails and sets the first adapter through resetPager.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.action_search, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // Retrieve the SearchView and plug it into SearchManager
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Links the SearchView to this activity's searchable configuration, so chosen suggestions
        // come back as ACTION_SEARCH intents to handleIntent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.clearFocus();
        searchView.setSuggestionsAdapter(new SearchSuggestionsAdapter(this, searchView, searchManager.getSearchableInfo(getComponentName()), null));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Uses the typed text as the tag and reloads every page.
                searchTag = searchView.getQuery().toString();
                resetPager();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        //register the listener
        MenuItemCompat.setOnActionExpandListener(menu.getItem(0), new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing the search clears the tag and reloads the unfiltered pages.
                searchTag = "";
                resetPager();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                SearchView sv = (SearchView) item.getActionView();
                sv.onActionViewExpanded();
                // Reopening the search shows the tag that is currently active.
                sv.setQuery(searchTag, false);
                return true;
            }
        });


        LinearLayout layoutAction = (LinearLayout) findViewById(R.id.action_your_star);
        // The layout's defaults suit a logged-out user; here the register entry is hidden and the
        // logout, favorite-folder and starred entries are shown.
        if (loggedIn)
        {
            TextView auth = (TextView) findViewById(R.id.action_auth_text);
            LinearLayout layoutAction2 = (LinearLayout) findViewById(R.id.action_register);
            LinearLayout folderAction = (LinearLayout) findViewById(R.id.fav_folders);
            layoutAction2.setVisibility(View.GONE);

            auth.setText(R.string.Logout);

            folderAction.setVisibility(View.VISIBLE);
            layoutAction.setVisibility(View.VISIBLE);
        }



        SharedPreferences sp = getSharedPreferences("AuthFiles", Context.MODE_PRIVATE);
        TextView username = (TextView) findViewById(R.id.user_name);
        ImageView iv = (ImageView) findViewById(R.id.avatar_image);
        // Falls back to "Anonymous" and a default avatar when no login data is stored.
        username.setText(sp.getString("username", "Anonymous"));

        MainActivity.picasso.load(sp.getString("avatar_url", "https://static.gallery.example/avatars/anonym.png")).into(iv);

        if (loggedIn)
        {
            // When logged in, adsRemoved is the inverse of the stored jvwall_block_erotic flag,
            // overriding the value set in onCreate.
            adsRemoved = !sp.getBoolean("jvwall_block_erotic", false);
        }

        LinearLayout layoutAction3 = (LinearLayout) findViewById(R.id.action_filters);
        if (layoutAction3 != null)
            layoutAction3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.closeDrawer(leftDrawer);

                    Intent intent = new Intent(MainActivity.this, FiltersActivity.class);

                    // Passes every current parameter under the same keys that handleIntent reads,
                    // so the filter screen starts from the current search.
                    intent.putExtra("org.example.ap.tag_name", searchTag);
                    intent.putExtra("org.example.ap.search_sort_by", sortBy);
                    intent.putExtra("org.example.ap.search_how_recent", howRecent);
                    intent.putExtra("org.example.ap.search_res_x", resX);
                    intent.putExtra("org.example.ap.search_res_y", resY);
                    intent.putExtra("org.example.ap.search_color", color);
                    intent.putExtra("org.example.ap.search_user", user);
                    intent.putExtra("org.example.ap.search_stars", stars);
                    intent.putExtra("org.example.ap.search_favorite_by", favoriteBy);
                    intent.putExtra("org.example.ap.search_favorite_folder", favoriteFolder);
                    intent.putExtra("org.example.ap.search_ext_jpg", extJpg);
                    intent.putExtra("org.example.ap.search_ext_png", extPng);
                    intent.putExtra("org.example.ap.search_ext_gif", extGif);
                    intent.putExtra("org.example.ap.wallpapers_search", wallpapersSearch);
                    startActivity(intent);
                }
            });

        LinearLayout layoutAction4 = (LinearLayout) findViewById(R.id.action_day_top);
        if (layoutAction4 != null)
            layoutAction4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.closeDrawer(leftDrawer);

                    // Opens a search sorted by rating with recency "3"; every other parameter is
                    // absent and becomes null in handleIntent.
                    Intent intent = new Intent(MainActivity.this, MainActivity.class);

                    intent.putExtra("org.example.ap.search_sort_by", "rating");
                    intent.putExtra("org.example.ap.search_how_recent", "3");

                    startActivity(intent);
                }
            });

        LinearLayout layoutAction5 = (LinearLayout) findViewById(R.id.action_your_star);
        if (layoutAction5 != null)
            layoutAction5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences sp = getSharedPreferences("AuthFiles", Context.MODE_PRIVATE);

                    drawerLayout.closeDrawer(leftDrawer);

                    Intent intent = new Intent(MainActivity.this, MainActivity.class);

                    // Searches posts starred by the stored user id, or "-1" if none is stored.
                    intent.putExtra("org.example.ap.search_stars", Integer.toString(sp.getInt("user_id", -1)));

                    startActivity(intent);
                }
            });

        LinearLayout layoutAction6 = (LinearLayout) findViewById(R.id.action_auth);
        if (layoutAction6 != null)
            layoutAction6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Logout clears the stored login, resets the drawer to the anonymous state,
                    // and reloads pages so the favorite filters stop applying.
                    if (loggedIn) {
                        TextView auth = (TextView) findViewById(R.id.action_auth_text);
                        clearAuth(MainActivity.this);
                        auth.setText(R.string.Auth);

                        TextView username = (TextView) findViewById(R.id.user_name);
                        ImageView iv = (ImageView) findViewById(R.id.avatar_image);
                        LinearLayout layoutAction2 = (LinearLayout) findViewById(R.id.action_register);
                        layoutAction2.setVisibility(View.VISIBLE);
                        findViewById(R.id.action_your_star).setVisibility(View.GONE);
                        findViewById(R.id.fav_folders).setVisibility(View.GONE);

                        username.setText("Anonymous");
                        MainActivity.picasso.load("https://static.gallery.example/avatars/anonym.png").into(iv);

                        loggedIn = false;

                        resetPager();
                    }
                    else
                    {
                        Intent intent = new Intent(MainActivity.this, AuthActivity.class);

                        startActivity(intent);
                    }
                }
            });

        LinearLayout layoutAction7 = (LinearLayout) findViewById(R.id.action_register);
        layoutAction7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(leftDrawer);


                Intent intent = new Intent(MainActivity.this, RegisterActivity.class);

                startActivity(intent);
            }
        });

        EditText pageNum = (EditText)findViewById(R.id.edit_text_page_number);
        pageNum.setText("1");

        pageNum.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                int pageno;
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                drawerLayout.closeDrawer(leftDrawer);

                pager = (ViewPager)findViewById(R.id.pager);
                try
                {
                    // The field is one-based and the pager is zero-based; text that isn't a number
                    // goes to the first page.
                    pageno = Integer.valueOf(v.getText().toString()) - 1;
                }
                catch (NumberFormatException e)
                {
                    Log.v("MainActivity", "Bad number in page field.");
                    pageno = 0;
                }

                // An entry of 0 gives -1 and is ignored; ViewPager clamps numbers past the last
                // page to the last page.
                if (pageno >= 0)
                    pager.setCurrentItem(pageno);


                // Returning false lets the editor's default handling of the action run as well.
                return false; // pass on to other listeners.
            }
        });

        LinearLayout layoutAction8 = (LinearLayout) findViewById(R.id.fav_folders);
        if (layoutAction8 != null)
            layoutAction8.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {

                    // The entry is visible only when logged in, and the check repeats that
                    // condition.
                    if (loggedIn)
                    {
                        drawerLayout.closeDrawer(leftDrawer);
                        Intent intent = new Intent(MainActivity.this, FavoritesActivity.class);
                        startActivity(intent);
                    }
                }
            });

        ImageView imageSettings = (ImageView) findViewById(R.id.settings_image);
        if (imageSettings != null)
        {
            imageSettings.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    drawerLayout.closeDrawer(leftDrawer);
                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(intent);
                }
            });
        }
        pager = (ViewPager)findViewById(R.id.pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            boolean adPrepared = false;
            boolean adShowRequested = false;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            // Writes the one-based page number into the page field, so it follows swipes.
            @Override
            public void onPageSelected(int position)
            {
                Log.d("Pager", "onPageSelected, position = "+position);
                EditText et = (EditText)findViewById(R.id.edit_text_page_number);
                if (et != null)
                {
                    et.setText(String.format(Locale.US, "%d", position + 1));
                }


                Log.d("Pager", "ad_load_count = "+adLoadCount);
                if (!adsRemoved)
                {
                    // Starting from 0, the ninth selection finds 8 and sets adPrepared, and the
                    // sixteenth finds 15, sets adShowRequested and starts over; no counting
                    // happens while adsRemoved is true.
                    if (adLoadCount == 8) {
                        // prepare ads
                        adPrepared = true;
                        adLoadCount++;

                    } else if (adLoadCount == 15) {
                        // show ads
                        Log.d("Pager", "display ad");
                        adLoadCount = 0;
                        adShowRequested = true;
                    } else {
                        adLoadCount++;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // Pauses image requests carrying this tag while the pager moves, and resumes them
                // once it is idle.
                if (picasso != null) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        Log.v("SCROLL", "resumeTag");
                        System.gc();
                        picasso.resumeTag("image_adapter_list");
                    }
                    else {
                        Log.v("SCROLL", "pauseTag");
                        picasso.pauseTag("image_adapter_list");
                    }
                }
            }
        });

        // Uses the pager's current size; it runs before resetPager so the new pages request the
        // recomputed postsPerPage.
        sizeThumbnails(this, pager, (PagerTitleStrip)findViewById(R.id.pagerTitleStrip));

        resetPager();

        // Maps the page position across a change in page size, e.g. page 3 at 20 per page starts
        // at post 60, which is page 20·3/15 = 4 at 15 per page.
        if (imagesPerPage != 0)
            if (postsPerPage != imagesPerPage)
                pager.setCurrentItem(imagesPerPage*pager.getCurrentItem()/postsPerPage);


        // Returning true shows the menu.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)  {
        Log.v("MainActivity", "onNewIntent");
        // A new search intent for the running activity replaces the parameters and rebuilds all
        // pages.
        handleIntent(intent);
        resetPager();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Any request code is handled: granted write permission schedules a relaunch of this
        // activity's intent one second later through an RTC alarm, then ends the process.
        if (requestCode == 200) {
            Log.v("PermissionsResult", "code:" + requestCode);
        }

        for (int i = 0; i < permissions.length; i++)
        {
            if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.i("Pic", "Restarting application");

                    Context context = this;
                    int mPendingIntentId = 0;
                    PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                    System.exit(0);
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        try
        {
            // Re-reads the token here, because AuthActivity may have stored one while this
            // activity was paused.
            loadToken(this);
        } catch (URISyntaxException e)
        {
            e.printStackTrace();
        }

        // Register registrationReceiver to receive messages.
        if (loggedIn)
        {
            LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, new IntentFilter("registrationComplete"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Log.v("MainActivity", "onSaveInstanceState");
        // Counts saves up to 11 and stores them with appRated, which onCreate reads back.
        if (reloadCount < 11)
        {
            reloadCount++;
            SharedPreferences s_settings = getSharedPreferences("SettingsFile",0);
            SharedPreferences.Editor editor = s_settings.edit();
            editor.putInt("appReloaded", reloadCount);
            editor.putBoolean("appRated", appRated);
            editor.commit();  // applies the changes
        }


        if (pager != null)
        {
            // Read back in onCreate into maxPages and imagesPerPage; the second value lets the
            // page position be kept when postsPerPage changes.
            outState.putInt("arg_max_pages", maxPages);
            outState.putInt("arg_image_per_page", postsPerPage);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Sends a screen-view hit for this activity each time it starts.
        Tracker t = ((PictureApplication) getApplication()).getTracker(PictureApplication.TrackerType.APP_TRACKER);
        t.enableAdvertisingIdCollection(true);
        t.setScreenName("MainActivity");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        try
        {
            loadToken(this);
        } catch (URISyntaxException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores the cursor for a loaded page at the front of the list and keeps the six newest; for
     * example, a seventh entry pushes out the oldest. Calls made before resetPager are ignored.
     */
    public void addPageDate(int pageNo, String lastDate)
    {
        if (pageDates == null)
            return;

        pageDates.add(0, new Pair<>(pageNo, lastDate));
        if (pageDates.size() > 6)
            pageDates.remove(pageDates.size() - 1);
    }

    /**
     * Creates a fresh PostGridFragment for each position; the page count follows maxPages, and the
     * titles read like "Page 3/10".
     */
    private class PageFragmentAdapter extends FragmentStatePagerAdapter
    {
        public PageFragmentAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            // maxPages is the index of the last page, so one is added to get the count.
            return maxPages+1;
        }

        //this will return fragment to be displayed on given page position
        @Override
        public Fragment getItem(int position)
        {
            Log.v("Pager", "getItem:" + position + " adapter:" + this);
            // Each fragment gets its position and the total page count as they are when it is
            // created.
            return PostGridFragment.newInstance(position, maxPages + 1);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return String.format("%s %d/%d", MainActivity.this.getString(R.string.Page), position + 1, maxPages + 1);
        }

        // so that the fragment states do not get saved and restored
        @Override
        public Parcelable saveState() {
            // Returning null means no fragment state is restored, which matches the removal of
            // restored PostGridFragments in onCreate.
            return null;
        }
    }

    /**
     * Requests the latest version info with the current token and, if that version is newer than
     * the installed one, offers a direct download or the website.
     */
    private class UpdateCheckTask extends AsyncTask<String, Void, String>
    {

        @Override
        protected String doInBackground(String... params)
        {
            String authUrl = new Uri.Builder().scheme("https")
                    .authority("gallery.example")
                    .appendPath("index")
                    .appendPath("android_app_api")
                    .appendQueryParameter("token", authToken).toString();

            Request request = new Request.Builder().url(authUrl).addHeader("Content-type", "application/json").build();

            String resultToDisplay = null;

            try
            {
                Response response = httpClient.newCall(request).execute();
                // An I/O error leaves the result null, and onPostExecute then does nothing.
                resultToDisplay = response.body().string();
            } catch (IOException e)
            {
                Log.e("submit_app_open", "problem");
            }

            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result)
        {
            final String path;
            try
            {
                if (result != null)
                {
                    JSONObject json = new JSONObject(result);
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                    int version = json.getInt("version_number");
                    final String versionString = json.getString("version");
                    path = json.getString("path");
                    // Compares the server's version number with the installed versionCode; an
                    // equal or older version shows nothing.
                    if (version > pInfo.versionCode)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.please_update_app)
                                .setMessage(MainActivity.this.getString(R.string.update_app, pInfo.versionName, versionString))
                                .setCancelable(false)
                                .setPositiveButton(R.string.direct_app_update, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        String updateUri;

                                        // A path containing "https" is used as given; any other
                                        // path is treated as relative and put after the site's
                                        // base address.
                                        if (path.contains("https"))
                                        {
                                            updateUri = path;
                                        } else
                                        {
                                            updateUri = "https://gallery.example" + path;
                                        }


                                        downloadUpdate(updateUri);
                                    }
                                }).setNegativeButton(R.string.follow_to_site, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://gallery.example/android_app"));
                                startActivity(intent);
                            }
                        });
                        // The dialog can't be cancelled, so one of its two buttons must be chosen.
                        builder.create().show();
                    }
                }
            } catch (JSONException e)
            {
                // Malformed JSON or missing keys show no dialog; the error is only printed.
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the app-open request with its argument as the token; no onPostExecute is defined, so
     * the body is read and dropped.
     */
    private class AppOpenTask extends AsyncTask<String, Void, String>
    {


        @Override
        protected String doInBackground(String... params) {
            String token = params[0];
            String authUrl =  new Uri.Builder().scheme("https")
                    .authority("gallery.example")
                    .appendPath("login")
                    .appendPath("app_open")
                    .appendQueryParameter("token", token).toString();

            Request request = new Request.Builder().url(authUrl).addHeader("Content-type", "application/json").build();

            String resultToDisplay;

            try {
                Response response = httpClient.newCall(request).execute();
                resultToDisplay = response.body().string();
            }
            catch (IOException e) {
                Log.e("submit_app_open", "problem");
                return null;
            }
            return resultToDisplay;
        }
    }

    /**
     * Downloads the update APK into the given directory as update.apk and then opens the system
     * installer. A cancelable progress dialog is shown for the whole run.
     */
    private class UpdateDownloadTask extends AsyncTask<String, Void, Boolean> {
        ProgressDialog progressDialog;
        String downloadDir;
        boolean failed = false;

        @Override
        protected Boolean doInBackground(String... arg0)
        {
            // failed marks bad input (no URL or an unparsable one), which onPostExecute handles
            // without showing the folder dialog.
            if (arg0[0] == null)
            {
                failed = true;
                return false;
            }

            HttpUrl url = HttpUrl.parse(arg0[0]);
            if (url == null)
            {
                failed = true;
                return false;
            }

            downloadDir = arg0[1];

            Request request = new Request.Builder().url(url).build();

            File imageFile = new File(downloadDir + File.separator + "update.apk");
            Log.v("DownloadUpdateApp", downloadDir + File.separator + "update.apk");

            try
            {
                Response response = httpClient.newCall(request).execute();
                // An error status closes the response and throws, so the error body is never
                // written into update.apk.
                requireSuccess(response);
                BufferedSink sink = Okio.buffer(Okio.sink(imageFile));
                sink.writeAll(response.body().source());
                sink.close();
                // The file is made readable by other apps so the installer can open it through a
                // file URI.
                imageFile.setReadable(true, false);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Log.e("PictureActivity", "Can't load picture");
                // Network and file errors both return false, which leads to the folder-problem
                // dialog.
                return false;
            }

            return true;
        }


        @Override
        protected void onPostExecute(Boolean result)
        {
            // Bad input only closes the progress dialog.
            if (failed) {
                // closes the progress dialog
                onCancelled();
                return;
            }

            if (!result)
            {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (final IllegalArgumentException e) {
                    // Handle or log or ignore
                } finally {
                    progressDialog = null;
                }
                new AlertDialog.Builder(MainActivity.this).setTitle("Folder problem")
                        .setMessage(
                                "The application can not save picture in the current folder. Please select another folder.")
                        .show();
                return;
            }

            // On Android 7 and later the FileProvider URI replaces this file URI, and the read
            // flag grants the installer access to it.
            Uri inputUri = Uri.parse("file://" + downloadDir + File.separator + "update.apk");
            // From Android 7 a file URI can't leave the app: the installer gets one from the provider
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                inputUri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".provider", new File(downloadDir, "update.apk"));
            }
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(inputUri, "application/vnd.android.package-archive");
            // Asks the installer to open the APK, then closes the progress dialog.
            startActivity(install);

            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (final IllegalArgumentException e) {
                // Handle or log or ignore
            } finally {
                progressDialog = null;
            }
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();

            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (final IllegalArgumentException e) {
                // Handle or log or ignore
            } finally {
                progressDialog = null;
            }
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(MainActivity.this.getBaseContext().getString(R.string.please_wait));
            progressDialog.setCancelable(true);
            progressDialog.show();

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    // cancel(false) doesn't interrupt the download, but once it ends onCancelled
                    // runs instead of onPostExecute, so no installer is opened.
                    cancel(false);
                }
            });
        }
    }
}
