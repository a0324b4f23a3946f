/*
 * Shows one post. It reads the post id, preview URL and colour from the launching intent and
 * builds a picture tab and a tags tab; once the options menu exists, it fetches the post's JSON
 * and binds it into both fragments and the menu. Menu actions then start background work: a score
 * vote, a favourites change through the spinner, sharing a downloaded preview, setting a
 * wallpaper, or saving the full file through a notification-backed DownloadRunnable thread. Values
 * parsed from the JSON (fileName, fileUrl, starred) are activity fields that later tasks read, so
 * those actions depend on the JSON having arrived. Storage permission is checked before file work,
 * and granting it restarts the process.
 */
package com.jalrira.stalkerg.ap2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureActivity extends AppCompatActivity {
    /**
     * Whether the current user has starred the post; set from the JSON's star_it and flipped after
     * each successful vote, and it decides the vote value VoteTask sends.
     */
    private boolean starred = false;
    private Menu optionsMenu;
    /**
     * Created in ImageDownloadTask.onPreExecute and reset to null by whichever callback ends the
     * task, so later checks don't dismiss it again.
     */
    private ProgressDialog progressDialog;
    private int postId;
    private String previewUrl;
    /**
     * Empty until the post JSON arrives; when it is set, each '?' in it is replaced by %3F.
     */
    private String fileUrl = "";
    /**
     * Reset from getSaveDirectory just before each task that writes a file; the task joins it with
     * fileName to form the target path.
     */
    private String saveDirectory = "";
    /**
     * Package-visible because NotifyCompleteRunnable shows it as the notification's content info.
     */
    String fileName = "";
    private String fileExtension = "";
    private String previewFileName = "";
    /**
     * Held so that onDestroy can cancel the JSON fetch.
     */
    private AsyncTask loadJsonTask;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * FragmentTabsAdapter.instantiateItem replaces this with the instance the pager actually
     * shows, so binding reaches the visible fragment.
     */
    PictureFragment imageFragment;
    TagsFragment tagsFragment;
    /**
     * Request code for the directory chooser; onActivityResult tells it apart from the
     * create-document code 43.
     */
    private int dirChooserRequestCode = 0;
    /**
     * Language sent with the JSON request and in shared or copied links; onCreate maps ja to jp
     * and falls back to en.
     */
    private String language = "en";

    /**
     * Create the NotificationChannel, but only on API 26+ because
     * the NotificationChannel class is new and not in the support library
     */
    public static void createDownloadChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Create the NotificationChannel
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // The id "default" must match the channel id that startDownload gives to
        // NotificationCompat.Builder, or notifications on API 26+ have no channel.
        NotificationChannel mChannel = new NotificationChannel("default", "Downloads", importance);
        mChannel.setDescription("Download images from AP");

        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(mChannel);
    }

    private boolean needsStoragePermission() {
        // Runtime permission checks exist only from API 23, the first level above LOLLIPOP_MR1.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Returns a fresh builder on each call, so a caller can append a post id and query parameters
     * without affecting other callers.
     */
    private Uri.Builder buildPostUriBuilder() {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https")
                .authority("anime-pictures.net")
                .appendPath("pictures")
                .appendPath("view_post");
        return uriBuilder;
    }

    /**
     * Downloads urls[0] to saveDirectory/fileName in the background, then offers the file to a
     * chooser as a FileProvider content URI. failed marks input that could not be parsed, which
     * only closes the dialog; a null file with failed still false means a network or write error
     * and prompts for another folder. WallpaperTask reuses the download step and changes only the
     * result step.
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, File> {
        boolean failed = false;

        @Override
        protected File doInBackground(final String... urls) {

            // Bad input is recorded in failed rather than only returned as null, because a null
            // result also stands for an I/O error.
            if (urls[0] == null) {
                failed = true;
                return null;
            }

            final HttpUrl url = HttpUrl.parse(urls[0]);
            if (url == null) {
                failed = true;
                return null;
            }

            Headers headers = new Headers.Builder()
                    .add("token", MainActivity.authToken)
                    .build();

            final Request request = new Request.Builder().url(url).headers(headers).build();
            // Both parts are fields set on the main thread before execute: saveDirectory just
            // before, fileName when the JSON was parsed.
            final File file = new File(saveDirectory + File.separator + fileName);
            Log.v("PictureActivity", saveDirectory + File.separator + fileName);
            try {
                Response response = MainActivity.httpClient.newCall(request).execute();
                MainActivity.requireSuccess(response);
                // Okio.sink(file) opens the file through a FileOutputStream, which creates or
                // truncates it; writeAll then copies the whole body.
                BufferedSink sink = Okio.buffer(Okio.sink(file));
                sink.writeAll(response.body().source());
                sink.close();
                // Makes the file readable by all users, not only its owner.
                file.setReadable(true, false);
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("PictureActivity", "Can't load picture");
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            if (failed) {
                // closes the progress dialog
                onCancelled();
                return;
            }

            // A null file means the download or the write failed: close the progress dialog first,
            // then ask the user to pick another folder.
            if (file == null) {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (IllegalArgumentException ignored) {
                } finally {
                    progressDialog = null;
                }
                new AlertDialog.Builder(PictureActivity.this)
                        .setTitle("Folder problem")
                        .setMessage("The application can not save picture in the current folder. Please select another folder.")
                        .show();
                return;
            }
            // The authority must match the provider declared for the app and the file must lie in
            // a path that provider exposes, otherwise getUriForFile throws
            // IllegalArgumentException.
            Uri myUri = FileProvider.getUriForFile(getBaseContext(), getPackageName() + ".provider", file);
            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            myIntent.addCategory(Intent.CATEGORY_DEFAULT);
            myIntent.setDataAndType(myUri, "image/*");
            myIntent.putExtra("mimeType", "image/*");
            startActivity(Intent.createChooser(myIntent, getResources().getText(R.string.send_to)));
            // dismiss can throw IllegalArgumentException once the dialog's window is gone; that is
            // ignored, and the field is cleared either way.
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException ignored) {
            } finally {
                progressDialog = null;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException ignored) {
            } finally {
                progressDialog = null;
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(PictureActivity.this);
            progressDialog.setMessage(getBaseContext().getString(R.string.please_wait));
            progressDialog.setCancelable(true);
            progressDialog.show();
            // Cancelling the dialog calls cancel(false) on currentTask. That lets doInBackground
            // finish, but its result then goes to onCancelled instead of onPostExecute, which
            // closes the dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(false);
                    }
                }
            });
        }
    }

    // task for wallpaper
    private class WallpaperTask extends ImageDownloadTask {
        /**
         * Same completion rules as the parent, except that a null file only closes the dialog,
         * with no folder prompt. The file goes to an ACTION_ATTACH_DATA chooser, where the user
         * picks a wallpaper or another target.
         */
        @Override
        protected void onPostExecute(File file) {
            if (failed) {
                // closes the progress dialog
                onCancelled();
                return;
            }

            if (file == null) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (IllegalArgumentException ignored) {
                } finally {
                    progressDialog = null;
                }
                return;
            }
            Uri myUri = FileProvider.getUriForFile(getBaseContext(), getPackageName() + ".provider", file);
            Intent myIntent = new Intent(Intent.ACTION_ATTACH_DATA);
            myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            myIntent.setDataAndType(myUri, "image/*");
            myIntent.putExtra("jpg", "image/*");
            startActivity(Intent.createChooser(myIntent, getString(R.string.Set_wallpaper)));
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException ignored) {
            } finally {
                progressDialog = null;
            }
        }
    }

    /**
     * Without storage permission this only requests it and downloads nothing; a grant restarts the
     * process in onRequestPermissionsResult, so the user must start the download again. A null url
     * falls back to fileUrl from the post JSON.
     */
    public void downloadPicture(final String url) {
        if (needsStoragePermission() &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
        } else {
            saveDirectory = PictureActivity.getSaveDirectory(getApplicationContext());
            if (url == null) {
                currentTask = (new ImageDownloadTask()).execute(fileUrl);
            } else {
                currentTask = (new ImageDownloadTask()).execute(url);
            }
        }
    }

    /**
     * Returns the public Pictures directory when external storage is mounted and writable, else
     * the app's internal files directory.
     */
    public static String getSaveDirectory(Context context) {

        String state = Environment.getExternalStorageState();
        String path;
        if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can read and write the media
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        } else {
            // Load another directory, probably local memory
            path = context.getFilesDir().getAbsolutePath();
        }
        return path;
    }

    /**
     * Reads the folder that onActivityResult stores under save_directory_2, falling back to
     * getSaveDirectory; it is used only as the chooser's initial directory.
     */
    private String loadSaveDirectory() {
        SharedPreferences settings = this.getSharedPreferences("SettingsFile", Context.MODE_PRIVATE);
        String savedDir = settings.getString("save_directory_2", null);
        return savedDir == null ? PictureActivity.getSaveDirectory(this) : savedDir;
    }

    /**
     * Fetches the post JSON and binds it on the main thread. doInBackground keeps retrying, with a
     * one-second pause, on non-success status codes and ordinary I/O errors; only an
     * InterruptedIOException ends it, returning null.
     */
    private class PostJsonTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... args) {

            String url = args[0];
            Log.v("PicturesActivity", "Download url:" + url);
            Request.Builder rb = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Content-type", "application/json");
            // Anonymous requests carry no Authorization header; a logged-in request sends the
            // token as Basic credentials.
            if (!MainActivity.authToken.isEmpty()) {
                rb = rb.addHeader("Authorization", "Basic " + MainActivity.authToken);
            }
            final Request request = rb.build();
            while (true) {
                try {
                    // Read the response.
                    Response response = MainActivity.httpClient.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        // Closing the failed response releases its connection before the retry.
                        response.close();
                        SystemClock.sleep(1000);
                        continue;
                    }
                    return response.body().string();
                } catch (InterruptedIOException ie) {
                    Log.e("PictureActivity", " " + ie);
                    return null;
                } catch (IOException e) {
                    Log.e("PictureActivity", "Can't load json, try again " + e);
                }
                // Reached only after a plain IOException; a non-success response has already slept
                // and looped through continue.
                SystemClock.sleep(1000);
            }
        }


        @Override
        protected void onPostExecute(String jsonData) {
            // A null result leaves the loading panel visible and the download item hidden.
            if (jsonData != null) {
                String extension = "";
                // A missing required key throws JSONException and skips every later step,
                // including menu and spinner setup. The panel step after the catch still runs and
                // hides the panel unless extension was already parsed as ".gif".
                try {
                    JSONObject reader = new JSONObject(jsonData);
                    // A false return from either bind is only logged and toasted, and parsing goes
                    // on.
                    if (!imageFragment.bind(reader, PictureActivity.this)) {
                        Log.v("PictureActivity", "image_fragment false");
                        Toast.makeText(PictureActivity.this, "image_fragment false", Toast.LENGTH_SHORT).show();
                    }
                    if (!tagsFragment.bindTags(reader, PictureActivity.this)) {
                        Log.v("PictureActivity", "tags_fragment false");
                        Toast.makeText(PictureActivity.this, "tags_fragment false", Toast.LENGTH_SHORT).show();
                    }
                    // optionsMenu is assigned in onCreateOptionsMenu just before it calls
                    // loadPostJson.
                    MenuItem downloadItem = optionsMenu.findItem(R.id.picture_action_download);
                    downloadItem.setVisible(true);
                    // Example: post 123 with ext ".jpg" gives fileName anime-pictures.net-123.jpg,
                    // fileExtension jpg and previewFileName preview_.jpg.
                    fileName = "anime-pictures.net-" + postId + reader.getString("ext");
                    extension = reader.getString("ext");
                    fileExtension = extension.replace(".", "");
                    previewFileName = "preview_" + reader.getString("ext");
                    // Encoding '?' keeps it as part of the path when HttpUrl.parse later reads
                    // fileUrl, instead of it starting a query.
                    fileUrl = reader.getString("file_url").replace("?", "%3F");
                    int status = reader.getInt("status");
                    boolean starKnown = false;
                    // Only status 1 keeps the score item visible and later shows the favourites
                    // layout.
                    if (status != 1) {
                        MenuItem scoreItem = optionsMenu.findItem(R.id.picture_action_score);
                        scoreItem.setVisible(false);
                    }
                    if (MainActivity.loggedIn) {
                        // getBoolean throws when "star_it" is missing. That is taken as a rejected
                        // login: stored auth is cleared, and starKnown stays false, so no score
                        // icon or spinner is set up.
                        try {
                            starred = reader.getBoolean("star_it");
                            starKnown = true;
                        } catch (JSONException je) {
                            Log.v("PictureActivity", "Bad request, drop auth");
                            MenuItem menuScores = optionsMenu.findItem(R.id.picture_action_score);
                            menuScores.setVisible(false);
                            MainActivity.clearAuth(PictureActivity.this);
                            MainActivity.loggedIn = false;
                        }
                    }

                    // the score icon and the favorites spinner are only set up for a logged-in user
                    if (MainActivity.loggedIn && starKnown) {
                        MenuItem menuScores = optionsMenu.findItem(R.id.picture_action_score);
                        if (starred) {
                            menuScores.setIcon(R.drawable.ic_action_important);
                        } else {
                            menuScores.setIcon(R.drawable.ic_action_not_important);
                        }

                        //spinner

                        Spinner spinner = (AppCompatSpinner) findViewById(R.id.fav_spinner);

                        // Position 0 is always the entry with value "Null" and position 1 the
                        // default folder, so user folder i sits at position i + 2.
                        ArrayList<FavoriteFolderItem> spinnerFolder = new ArrayList<>();
                        spinnerFolder.add(new FavoriteFolderItem(getString(R.string.not_in_favorites), "Null"));
                        // The default entry is labelled as already containing the post only when
                        // is_favorites is true and favorite_folder is empty; in every other case
                        // it offers to add.
                        if (!reader.getBoolean("is_favorites")) {
                            spinnerFolder.add(new FavoriteFolderItem(getString(R.string.fav_add) + " " + getString(R.string.default_fav_folder), "default"));
                        } else {
                            if (reader.getString("favorite_folder").equals("")) {
                                spinnerFolder.add(new FavoriteFolderItem(getString(R.string.fav_in) + " " + getString(R.string.default_fav_folder), "default"));
                            } else {
                                spinnerFolder.add(new FavoriteFolderItem(getString(R.string.fav_add) + " " + getString(R.string.default_fav_folder), "default"));
                            }
                        }

                        JSONArray userFolders;
                        int activeFolderPosition = -1;
                        // A missing user_favorite_folders array is tolerated; the spinner then
                        // holds only the first two entries.
                        try {
                            userFolders = reader.getJSONArray("user_favorite_folders");
                            for (int i = 0; i < userFolders.length(); i++) {
                                // Example: folders [a, b] with favorite_folder "b" give
                                // activeFolderPosition 3, with b labelled as current and a as an
                                // add entry.
                                if (userFolders.getString(i).equals(reader.getString("favorite_folder"))) {
                                    activeFolderPosition = i + 2;
                                    spinnerFolder.add(new FavoriteFolderItem(getString(R.string.fav_in) + " " + userFolders.getString(i), userFolders.getString(i)));
                                } else {
                                    spinnerFolder.add(new FavoriteFolderItem(getString(R.string.fav_add) + " " + userFolders.getString(i), userFolders.getString(i)));
                                }
                            }
                        } catch (JSONException ignored) {
                            Log.v("picture activity", "Not found user folders.");
                        }

                        ArrayAdapter<FavoriteFolderItem> folderAdapter = new ArrayAdapter<>(PictureActivity.this, android.R.layout.simple_spinner_item, spinnerFolder);
                        folderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(folderAdapter);

                        LinearLayout favLayout = (LinearLayout) findViewById(R.id.fav_layout);

                        if (reader.getInt("status") == 1) {
                            favLayout.setVisibility(View.VISIBLE);
                        }

                        // The selection is set before the listener is attached, without animation,
                        // and selectedFavoriteIndex is set to match, so the first selection
                        // callback for that position sends nothing. When the post is not in
                        // favourites, both stay at 0.
                        if (reader.getBoolean("is_favorites")) {
                            if (activeFolderPosition == -1) {
                                spinner.setSelection(1, false);
                                selectedFavoriteIndex = 1;
                            } else {
                                spinner.setSelection(activeFolderPosition, false);
                                selectedFavoriteIndex = activeFolderPosition;
                            }
                        }

                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
                                // Only a position different from the recorded one sends a request, and is recorded.
                                if (selectedFavoriteIndex == position) {
                                    return;
                                }
                                selectedFavoriteIndex = position;

                                Spinner sp = (AppCompatSpinner) findViewById(R.id.fav_spinner);
                                // The value is "Null", "default" or a user folder name, and
                                // FavoriteTask sends it unchanged as the favorite_folder header.
                                final String folder = (String) ((FavoriteFolderItem) sp.getItemAtPosition(position)).getValue();
                                // view is the spinner's selected view and is relabelled at once to
                                // show the new folder as current; picking the "Null" entry keeps
                                // its own label.
                                TextView textView = (TextView) view;
                                if (folder.equals("default")) {
                                    textView.setText(getString(R.string.fav_in) + " " + getString(R.string.default_fav_folder));
                                } else {
                                    if (!folder.equals("Null")) {
                                        textView.setText(getString(R.string.fav_in) + " " + folder);
                                    }
                                }
                                new FavoriteTask().execute("https://anime-pictures.net/pictures/set_favorites/" + postId, folder);
                                // Adding to any folder also stars an unstarred post through a
                                // vote; leaving favourites does not unstar it.
                                if (!folder.equals("Null") && !starred) {
                                    new VoteTask().execute();
                                }

                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });
                        //spinner end
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!extension.equals(".gif")) {
                    View loadingPanel = findViewById(R.id.loadingPanel2);
                    loadingPanel.setVisibility(View.GONE);
                }
            } else {
                Log.v("ImageAdapter", "Can't load JSON.");
            }
        }
    }

    // defer loading json
    void loadPostJson() {
        // Example: post 123 in Russian requests the view_post path for 123 with type=json and
        // lang=ru; the panel is hidden again in PostJsonTask.onPostExecute.
        View loadingPanel = findViewById(R.id.loadingPanel2);
        loadingPanel.setVisibility(View.VISIBLE);
        Uri.Builder uriBuilder = buildPostUriBuilder();
        uriBuilder.appendPath(Integer.toString(postId))
                .appendQueryParameter("type", "json")
                .appendQueryParameter("lang", language);
        loadJsonTask = (new PostJsonTask()).execute(uriBuilder.toString());
    }

    /**
     * Sends the chosen folder as a favorite_folder header to args[0]. The reply is not used, so a
     * failure leaves the spinner showing the new choice.
     */
    private class FavoriteTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {

            String url = args[0];
            String folder = args[1];

            Headers headers = new Headers.Builder()
                    .add("favorite_folder", folder)
                    .add("token", MainActivity.authToken)
                    .build();

            final Request request = new Request.Builder()
                    .url(url).addHeader("Content-type", "application/json")
                    .headers(headers)
                    .build();

            try {
                // Read the response.
                Response response = MainActivity.httpClient.newCall(request).execute();
                if (!response.isSuccessful()) {
                    return null;
                }
                return response.body().string();

            } catch (IOException e) {
                Log.e("PictureActivity", "Can't load favorites answer");
            }
            return null;
        }

        @Override
        protected void onPostExecute(String jsonData) {

        }
    }

    /**
     * Toggles the user's vote: it sends 0 when starred and 1 otherwise. On a parsed reply it shows
     * score_n as the vote count and flips starred along with the menu icon. If the vote-count view
     * is absent, the reply is dropped and starred stays as it was.
     */
    private class VoteTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... args) {

            String url = new Uri.Builder()
                    .scheme("https")
                    .authority("anime-pictures.net")
                    .appendPath("pictures")
                    .appendPath("vote")
                    .appendQueryParameter("post", Integer.toString(postId))
                    .appendQueryParameter("vote", starred ? "0" : "1")
                    .toString();

            Headers headers = new Headers.Builder()
                    .add("token", MainActivity.authToken)
                    .build();

            final Request request = new Request.Builder()
                    .url(url).addHeader("Content-type", "application/json")
                    .headers(headers)
                    .build();

            try {
                // Read the response.
                Response response = MainActivity.httpClient.newCall(request).execute();
                if (!response.isSuccessful()) {
                    return null;
                }
                return response.body().string();

            } catch (IOException e) {
                Log.e("PictureActivity", "Can't load json, try again");
            }
            return null;
        }

        @Override
        protected void onPostExecute(String jsonData) {
            if (jsonData != null) {
                try {
                    JSONObject reader = new JSONObject(jsonData);
                    TextView textView = (TextView) findViewById(R.id.picture_votes_num);
                    if (textView == null) {
                        return;
                    }
                    textView.setText(String.format("%d", reader.getInt("score_n")));
                    starred = !starred;
                    MenuItem menuScores = optionsMenu.findItem(R.id.picture_action_score);
                    if (starred) {
                        menuScores.setIcon(R.drawable.ic_action_important);
                    } else {
                        menuScores.setIcon(R.drawable.ic_action_not_important);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Downloads the preview image, not the full file, into the default save directory as
     * previewFileName, then shares it as a content URI from the app's provider.
     */
    private class ShareTask extends AsyncTask<String, Void, Uri> {
        @Override
        protected Uri doInBackground(String... params) {
            saveDirectory = PictureActivity.getSaveDirectory(getApplicationContext());

            Headers headers = new Headers.Builder()
                    .add("token", MainActivity.authToken)
                    .build();

            final Request request = new Request.Builder()
                    .url(previewUrl)
                    .headers(headers)
                    .build();

            File previewFile = new File(saveDirectory + File.separator + previewFileName);
            try {
                Response response = MainActivity.httpClient.newCall(request).execute();
                MainActivity.requireSuccess(response);
                BufferedSink sink = Okio.buffer(Okio.sink(previewFile));
                sink.writeAll(response.body().source());
                sink.close();
                previewFile.setReadable(true, false);
            } catch (IOException e) {
                Log.e("PictureActivity", "Can't load preview image");
                return null;
            }
            return FileProvider.getUriForFile(getBaseContext(), getPackageName() + ".provider", previewFile);
        }

        @Override
        protected void onPostExecute(Uri fileUri) {
            // A null Uri, after a failed preview download, shows nothing to the user.
            if (fileUri != null) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "From Anime Pictures App");
                shareIntent.putExtra(Intent.EXTRA_TITLE, "From Anime Pictures App");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "From Anime Pictures App https://goo.gl/D2Oe84" + " " + "picture https://anime-pictures.net/pictures/view_post/" + postId + "?lang=" + language);

                startActivity(Intent.createChooser(shareIntent, "Share Picture"));
            }
        }
    }

    /**
     * Pairs a spinner label with the value sent to the server; ArrayAdapter displays each item
     * through toString, which returns the label.
     */
    public class FavoriteFolderItem<T> {
        private T value;
        private String label;

        public FavoriteFolderItem(final String label, final T value) {
            this.label = label;
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public String toString() {
            return getLabel();
        }
    }

    /**
     * The latest download or wallpaper task, cancelled from its progress dialog's cancel listener.
     */
    private AsyncTask currentTask;
    /**
     * Spinner position set from the post JSON, then from each pick; 0 means not in favorites.
     */
    private int selectedFavoriteIndex = 0;

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        // Not logged in opens AuthActivity instead of voting; nothing is retried after login.
        if (id == R.id.picture_action_score) {
            if (MainActivity.loggedIn) {
                new VoteTask().execute();
            } else {
                startActivity(new Intent(this, AuthActivity.class));
            }
        } else if (id == R.id.picture_action_download) {
            if (needsStoragePermission() &&
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                // This branch requests both read and write storage; the share and wallpaper
                // branches request only write.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
            } else {
                // save place
                SharedPreferences settings = this.getSharedPreferences("SettingsFile", Context.MODE_PRIVATE);
                // A stored value skips every chooser: on the legacy branch it is used as a folder
                // path, otherwise it is parsed as a document tree URI.
                String dirTreePath = settings.getString("save_directory_3", null);
                // When true, the folder chooser and direct file writes are used even on KitKat and
                // later.
                Boolean forceOpenChooser = settings.getBoolean("download_system_old", false);

                if (dirTreePath == null) {
                    // Below KitKat, or when forced, a directory chooser returns a folder path;
                    // otherwise ACTION_CREATE_DOCUMENT lets the user name the file.
                    // onActivityResult handles both.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || forceOpenChooser) {
                        DirectoryChooserConfig dirConfig = DirectoryChooserConfig.builder()
                                .newDirectoryName("anime-pictures")
                                .allowReadOnlyDirectory(false)
                                .initialDirectory(loadSaveDirectory())
                                .allowNewDirectoryNameModification(true)
                                .build();
                        // Use the full-featured DirectoryChooserActivity for older devices
                        Intent intent = new Intent(this, DirectoryChooserActivity.class);
                        intent.putExtra("config", dirConfig);
                        startActivityForResult(intent, dirChooserRequestCode);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_TITLE, fileName);
                        // Request code 43 marks the create-document result in onActivityResult.
                        startActivityForResult(intent, 43);
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || forceOpenChooser) {
                        // load save_place from pref
                        startDownload(Uri.parse("file://" + dirTreePath + File.separator + fileName), dirTreePath + File.separator + fileName, true);
                    } else {
                        // Android 5.0+

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                            Uri uri = Uri.parse(dirTreePath);
                            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
                            Uri fileUri = null;
                            try {
                                fileUri = DocumentsContract.createDocument(getContentResolver(), docUri, "image/*", fileName);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            try {
                                UriUtils.getPath(PictureActivity.this, fileUri);
                            } catch (Exception e) {
                                Log.v("PictureActivity", "can't get uri_path");
                            }
                            // No path is passed, so the thread writes through the content resolver
                            // and skips the media scan.
                            startDownload(fileUri, null, false);
                        }
                    }
                }
            }
        } else if (id == R.id.picture_action_copy) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The language parameter makes the copied link open in the same language the app uses.
            String text = "https://anime-pictures.net/pictures/view_post/" + postId + "?lang=" + language;
            Uri uri = Uri.parse(text);
            ClipData clip = ClipData.newUri(getContentResolver(), "URI", uri);
            clipboard.setPrimaryClip(clip);
        } else if (id == R.id.picture_action_share) {
            if (needsStoragePermission() &&
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
            } else {
                // save to external
                new ShareTask().execute();
            }
        } else if (id == R.id.picture_action_set) {
            if (needsStoragePermission() &&
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
            } else {
                // The wallpaper always downloads fileUrl to the default save directory, with the
                // same progress dialog as downloadPicture.
                saveDirectory = getSaveDirectory(getApplicationContext());
                currentTask = (new WallpaperTask()).execute(fileUrl);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        if (menu != null) {
            try {
                // Enable showing menu icons in overflow menu
                Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                method.setAccessible(true);
                method.invoke(menu, true);
            } catch (Exception e) {
                Log.v(getClass().getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", e);
            }
        }
        return super.onPrepareOptionsPanel(view, menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Without braces the if covers only the log line; the loop below runs for every request
        // code.
        if (requestCode == 200)
            Log.v("PermissionsResult", "code:" + Integer.toString(requestCode));
        for (int i = 0; i < permissions.length; i++) {
            switch (permissions[i]) {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    // restart the activity once storage access is granted
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.i("Pic", "Restarting application");
                        // The alarm relaunches this activity with its original intent, and so with
                        // the same post id, one second after System.exit ends the process. The new
                        // grant is then in effect; the action that asked for it is not repeated.
                        PendingIntent mStartActivity = PendingIntent.getActivity(
                                this, 0, this.getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mStartActivity);
                        System.exit(0);
                    }

            }
        }
    }

    /**
     * Builds a progress notification on the "default" channel and starts one DownloadRunnable
     * thread per call. uri is the target for a non-legacy write; path, when given, turns on the
     * media scan and the file view intent. fileUrl must already hold the post's file URL.
     */
    private void startDownload(final Uri uri, final String path, final Boolean isLegacy) {
        final HttpUrl url = HttpUrl.parse(fileUrl);

        NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(PictureActivity.this, "default");
        builder.setContentTitle(getString(R.string.anime_picture_download))
                .setContentText(getString(R.string.download_in_progress))
                .setSmallIcon(R.drawable.head_cat);

        new Thread(new DownloadRunnable(this, url, isLegacy, path, uri, builder, mNotifyManager)).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result code 1: a directory was selected in the directory chooser
        if ((requestCode == 43 && resultCode == RESULT_OK) || (requestCode == dirChooserRequestCode && resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED)) {
            if (data == null) {
                return;
            }
            // Only the directory chooser's folder is stored, under save_directory_2, which later
            // sets the chooser's initial folder.
            if (requestCode == dirChooserRequestCode) {
                SharedPreferences settings = this.getSharedPreferences("SettingsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("save_directory_2", data.getStringExtra("selected_dir"));
                editor.commit(); //Not forget it
            }
            Uri uri;
            if (requestCode == 43) {
                uri = data.getData();
            } else {
                uri = Uri.parse("file://" + data.getStringExtra("selected_dir") + File.separator + fileName);
            }
            String filePath = null;
            try {
                if (requestCode == 43) {
                    // If the path can't be resolved, filePath stays null, so the file is written
                    // through the URI and not media-scanned.
                    filePath = UriUtils.getPath(PictureActivity.this, uri);
                } else {
                    filePath = data.getStringExtra("selected_dir") + File.separator + fileName;
                }

            } catch (Exception e) {
                Log.v("PictureActivity", "can't get uri_path");
            }
            // A directory-chooser result writes by path as a legacy file; a create-document result
            // writes through its URI.
            startDownload(uri, filePath, requestCode == dirChooserRequestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        Drawable navicon = getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationIcon(navicon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // Example: a Japanese locale gives ja, which is sent as jp; Korean (ko) is not in the list
        // and becomes en.
        language = Locale.getDefault().getLanguage();

        if (language.equals("ja")) {
            language = "jp";
        }

        List<String> supportLang = Arrays.asList("ru", "en", "jp", "es", "de", "fr");

        if (!supportLang.contains(language)) {
            language = "en";
        }

        // Called before the first request, which is sent later from onCreateOptionsMenu.
        MainActivity.initNetworking(this);

        Intent intent = getIntent();
        // A missing extra gives post id 0.
        postId = intent.getIntExtra("org.example.ap.post_id", 0);
        getSupportActionBar().setTitle(getBaseContext().getString(R.string.picture_n) + postId);
        Log.v("PictureActivity", Integer.toString(postId));

        previewUrl = intent.getStringExtra("org.example.ap.big_preview_src");
        // change tabs color...
        int[] rgb = intent.getIntArrayExtra("org.example.ap.image_color");

        // Without a colour extra the preview colour falls back to black and the bars keep their
        // default colours.
        int color = rgb != null ? Color.rgb(rgb[0], rgb[1], rgb[2]) : Color.rgb(0, 0, 0);


        viewPager = (ViewPager) findViewById(R.id.viewpager);

        FragmentTabsAdapter adapter = new FragmentTabsAdapter(getSupportFragmentManager());

        imageFragment = new PictureFragment();
        // The pager may replace these objects with its own instances; see
        // FragmentTabsAdapter.instantiateItem.
        imageFragment.setPreviewSource(previewUrl, color);

        tagsFragment = new TagsFragment();

        adapter.addFragment(imageFragment, getString(R.string.Picture));
        adapter.addFragment(tagsFragment, getString(R.string.Tags));

        viewPager.setAdapter(adapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);


        if (rgb != null) {
            // The bars use half of each channel, e.g. (200, 100, 50) gives (100, 50, 25), while
            // the tab indicator keeps the full colour.
            toolbar.setBackgroundColor(Color.rgb(rgb[0] / 2, rgb[1] / 2, rgb[2] / 2));
            tabLayout.setBackgroundColor(Color.rgb(rgb[0] / 2, rgb[1] / 2, rgb[2] / 2));
            tabLayout.setSelectedTabIndicatorColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.picture_menu, menu);
        super.onCreateOptionsMenu(menu);
        optionsMenu = menu;
        // The fetch starts here because its result writes to optionsMenu; each time the menu is
        // created again, the post JSON is fetched again.
        loadPostJson();
        return true;
    }

    @Override
    protected void onDestroy() {
        AsyncTask task = loadJsonTask;
        if (task != null) {
            // cancel(true) also interrupts the worker thread.
            task.cancel(true);
            Log.v("PictureActivity", "onDestroy - load_json.cancel");
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Obtain the shared Tracker instance.
        PictureApplication application = (PictureApplication) getApplication();
        Tracker mTracker = application.getTracker(PictureApplication.TrackerType.APP_TRACKER);
        // One screen view is sent per start, so coming back to the activity counts again.
        mTracker.setScreenName("PictureActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public View getLoadingPanel() {
        // Returns the same panel that loadPostJson shows and PostJsonTask hides.
        return findViewById(R.id.loadingPanel2);
    }

    /**
     * Keeps fragments and titles in two parallel lists filled in order by addFragment.
     * instantiateItem casts by position, so position 0 must be the picture fragment and 1 the tags
     * fragment.
     */
    class FragmentTabsAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public FragmentTabsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fragment manager may hand back an existing fragment instead of the one added, so
            // the list and the activity fields are pointed at the instance actually shown.
            Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
            // save the appropriate reference depending on position
            fragments.set(position, createdFragment);
            if (position == 0) {
                imageFragment = (PictureFragment) createdFragment;
            } else if (position == 1) {
                tagsFragment = (TagsFragment) createdFragment;
            }
            return createdFragment;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
