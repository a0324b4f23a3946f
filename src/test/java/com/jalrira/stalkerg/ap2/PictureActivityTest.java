/*
 * Robolectric tests of the single-post screen. Each opens the screen with the extras the grid
 * passes (post id, big preview URL, image colour) and waits until the post's JSON is bound, which
 * bind detects by a non-empty fileName. The tests cover details and colours, tags and author
 * links, gif posts played as downloaded video, voting and favourite folders for logged-in and
 * rejected users, the download routes with their notifications, and the view, share, wallpaper and
 * copy-link actions. Logins go through AuthActivity and then loadToken. Waits spin the main looper
 * because downloads run on background threads.
 */
package com.jalrira.stalkerg.ap2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class PictureActivityTest extends GalleryTestBase {

    /** Opens a post with the extras the grid passes and waits until its JSON is bound. */
    static PictureActivity open(int id) {
        // The extension follows the id: multiples of 5 are .gif and other multiples of 3 are .png,
        // so 25 gives .gif, 27 .png, 15 .gif and 22 .jpg.
        String ext = id % 5 == 0 ? ".gif" : id % 3 == 0 ? ".png" : ".jpg";
        return bind(postIntent(id, "https://gallery.example/previews/" + id + "_bp" + ext));
    }

    static Intent postIntent(int id, String preview) {
        return new Intent(RuntimeEnvironment.getApplication(), PictureActivity.class)
                .putExtra("org.example.ap.post_id", id)
                .putExtra("org.example.ap.big_preview_src", preview)
                .putExtra("org.example.ap.image_color", new int[]{100, 100, 100});
    }

    static PictureActivity bind(Intent intent) {
        PictureActivity activity = Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
        // fileName stays empty until the post's JSON is bound, so every test that uses bind waits
        // on it before touching the screen.
        waitUntil(() -> !activity.fileName.isEmpty());
        return activity;
    }

    static MenuItem score(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(R.id.picture_action_score);
    }

    static int iconOf(MenuItem item) {
        // Icons are compared by the drawable resource they were created from.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    /** Waits for the next activity the picture screen starts (after a background download). */
    static Intent nextStarted(Activity activity) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void logInAs(String login, String password) throws Exception {
        logIn(login, password);
        // loadToken reads the saved token into MainActivity's static login state, which is what
        // the picture screen sees.
        MainActivity.loadToken(RuntimeEnvironment.getApplication());
    }

    static File saveDirectory() {
        File dir = new File(PictureActivity.getSaveDirectory(RuntimeEnvironment.getApplication()));
        // Created up front because the tests assert on files written into it.
        dir.mkdirs();
        return dir;
    }

    @Test
    public void gridTapOpensThePostWithDetailsColoursTagsAndAuthor() {
        MainActivity main = startMain(new Intent());
        GridView grid = grid(main);
        // Position 3 is the fourth cell; the grid passes that post's id, colour and big preview
        // URL as extras.
        grid.performItemClick(grid.getChildAt(3), 3, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(27, intent.getIntExtra("org.example.ap.post_id", 0));
        assertArrayEquals(new int[]{151, 99, 61}, intent.getIntArrayExtra("org.example.ap.image_color"));
        assertTrue(intent.getStringExtra("org.example.ap.big_preview_src").endsWith("/previews/27_bp.png"));

        PictureActivity activity = bind(intent);
        assertEquals("carol", text(activity, R.id.picture_title));
        assertEquals("1280x720", text(activity, R.id.picture_resolution));
        assertEquals("251.4 KB", text(activity, R.id.picture_size_new));
        assertEquals(".png", text(activity, R.id.picture_extension));
        assertEquals("9", text(activity, R.id.picture_votes_num));
        // Each image colour component halved and rounded down: 151/2 = 75, 99/2 = 49 and 61/2 =
        // 30. This colour is expected on both the toolbar and the tabs.
        int half = Color.rgb(75, 49, 30);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(half, ((ColorDrawable) activity.findViewById(R.id.my_awesome_toolbar).getBackground()).getColor());
        assertEquals(half, ((ColorDrawable) tabs.getBackground()).getColor());
        assertEquals("Picture", tabs.getTabAt(0).getText());
        assertEquals("Tags", tabs.getTabAt(1).getText());

        // tags: cat, smile, ren, flowers and the type-1 artist tag "kenji draws" (on 7 posts)
        LinearLayout tags = activity.tagsFragment.getView().findViewById(R.id.picture_tags_linear_layout);
        // Four plain tags plus the artist tag, which comes last, at index 4.
        assertEquals(5, tags.getChildCount());
        LinearLayout artist = (LinearLayout) tags.getChildAt(4);
        TextView name = (TextView) artist.getChildAt(0);
        assertEquals("kenji draws", name.getText().toString());
        // Each tag row holds the name and then the tag's post count.
        assertEquals("7", ((TextView) artist.getChildAt(1)).getText().toString());
        Spanned styled = (Spanned) name.getText();
        ForegroundColorSpan[] spans = styled.getSpans(0, styled.length(), ForegroundColorSpan.class);
        // The artist name is coloured by a span in its text, not by the view's text colour.
        assertEquals(0xFF006699, spans[0].getForegroundColor());
        // Tapping a tag row starts MainActivity with the tag name to search for.
        artist.performClick();
        Intent byTag = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), byTag.getComponent().getClassName());
        assertEquals("kenji draws", byTag.getStringExtra("org.example.ap.tag_name"));

        // The avatar starts a MainActivity search for the author's user id.
        activity.imageFragment.getView().findViewById(R.id.avatar_image).performClick();
        Intent byAuthor = shadowOf(activity).getNextStartedActivity();
        assertEquals("3", byAuthor.getStringExtra("org.example.ap.search_user"));
        // MainActivity is not on top here, so each opens a new one that searches
        assertTrue(Robolectric.buildActivity(MainActivity.class, byTag).setup().get()
                .buildPageUrl(0).contains("search_tag=kenji%20draws"));
        // The search_user extra becomes user=3 in the new activity's first page URL, as the tag's
        // space became %20 above.
        assertTrue(Robolectric.buildActivity(MainActivity.class, byAuthor).setup().get()
                .buildPageUrl(0).contains("user=3"));
    }

    @Test
    public void gifPostDownloadsItsVideoAndShowsIt() throws Exception {
        // Post 25 is a gif, so the screen downloads its video into ap.mp4 in the files directory
        // and shows the video view.
        PictureActivity activity = open(25);
        View video = activity.findViewById(R.id.video_big_image);
        waitUntil(() -> video.getVisibility() == View.VISIBLE);
        File file = new File(activity.getFilesDir(), "ap.mp4");
        byte[] mp4 = Files.readAllBytes(file.toPath());
        // Bytes 4 to 7 of an MP4 file hold the ftyp box type, so a real MP4 was saved.
        assertEquals("ftyp", new String(mp4, 4, 4, StandardCharsets.US_ASCII));

        // a gif post whose video the server hasn't: the still stays, the older video isn't played
        PictureActivity noVideo = bind(postIntent(25, "https://gallery.example/previews/1_bp.gif"));
        waitUntil(() -> noVideo.getLoadingPanel().getVisibility() == View.GONE);
        // Once loading ends without a video, the still image stays visible.
        assertEquals(View.VISIBLE, noVideo.findViewById(R.id.picture_big_image).getVisibility());
        assertFalse(noVideo.findViewById(R.id.video_big_image).getVisibility() == View.VISIBLE);
        // The earlier post's ap.mp4 has been removed, so it cannot be played for this post.
        assertFalse(file.exists());

        // the screen is left before its video task runs: the task still saves the video
        CountDownLatch json = holdSerialQueue();
        ActivityController<PictureActivity> left = Robolectric.buildActivity(PictureActivity.class, postIntent(25,
                "https://gallery.example/previews/25_bp.gif")).setup();
        // Queued behind the JSON load, this second hold keeps the next serial task, the video
        // load, waiting.
        CountDownLatch task = holdSerialQueue();
        // Releases the JSON load only; the video task stays blocked behind the second hold.
        json.countDown();
        waitUntil(() -> !left.get().fileName.isEmpty());
        // The activity is destroyed before its video task can run.
        left.pause().stop().destroy();
        task.countDown();
        // The task still writes ap.mp4 after its screen is gone.
        waitUntil(() -> file.length() > 0);
    }

    @Test
    public void voteStarsAndUnstarsWhenLoggedIn() throws Exception {
        logInAs("carol", "carol123");
        PictureActivity activity = open(16);
        // Counting from the post's current votes keeps the check valid on the shared server.
        int before = Integer.parseInt(text(activity, R.id.picture_votes_num));
        assertEquals(R.drawable.ic_action_not_important, iconOf(score(activity)));

        // The first click stars the post, adding one vote and showing the filled icon; the second
        // click unstars it back to the starting count.
        shadowOf(activity).clickMenuItem(R.id.picture_action_score);
        waitUntil(() -> text(activity, R.id.picture_votes_num).equals(Integer.toString(before + 1)));
        assertEquals(R.drawable.ic_action_important, iconOf(score(activity)));
        shadowOf(activity).clickMenuItem(R.id.picture_action_score);
        waitUntil(() -> text(activity, R.id.picture_votes_num).equals(Integer.toString(before)));
        assertEquals(R.drawable.ic_action_not_important, iconOf(score(activity)));
    }

    @Test
    public void rejectedTokenDropsTheLoginAndVoteThenAsksToLogIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A token the server rejects, saved in the preferences that loadToken reads.
        app.getSharedPreferences("AuthFiles", 0).edit().putString("token", "bogus").commit();
        MainActivity.loadToken(app);
        assertTrue(MainActivity.loggedIn);

        PictureActivity activity = open(11);
        // Binding the post with the rejected token clears the static login flag and deletes the
        // saved token.
        assertFalse(MainActivity.loggedIn);
        assertFalse(app.getSharedPreferences("AuthFiles", 0).contains("token"));
        assertFalse(score(activity).isVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.fav_layout).getVisibility());
        // clickMenuItem fires even though the item is hidden, and a logged-out score tap opens
        // AuthActivity.
        shadowOf(activity).clickMenuItem(R.id.picture_action_score);
        assertEquals(AuthActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void favoriteFolderPickSavesAndStarsThePost() throws Exception {
        logInAs("alice", "alice123");
        PictureActivity activity = open(22);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fav_layout).getVisibility());
        Spinner spinner = activity.findViewById(R.id.fav_spinner);
        // Row 0 is the out-of-favourites entry; alice's folders follow, with sky at row 3.
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals("Add to sky", spinner.getItemAtPosition(3).toString());
        int before = Integer.parseInt(text(activity, R.id.picture_votes_num));

        spinner.setSelection(3, false); // the real path: the listener gets the laid-out row
        // Idling delivers the selection to the spinner's listener, which starts the folder
        // request.
        shadowOf(Looper.getMainLooper()).idle();
        // the folder request goes first, then the star vote
        waitUntil(() -> text(activity, R.id.picture_votes_num).equals(Integer.toString(before + 1)));

        // A fresh screen for the same post reads the folder and the star back from the server.
        PictureActivity again = open(22);
        Spinner reopened = again.findViewById(R.id.fav_spinner);
        assertEquals(3, reopened.getSelectedItemPosition());
        assertEquals("In sky", reopened.getSelectedItem().toString());
        assertEquals(R.drawable.ic_action_important, iconOf(score(again)));

        // put it back from the first screen, whose recorded row was 0: out of favorites, unstar
        spinner.setSelection(0, false);
        // Choosing row 0 on the first screen leaves the vote as it was, so the score click that
        // follows is what unstars the post and brings the count back.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.picture_action_score);
        waitUntil(() -> text(activity, R.id.picture_votes_num).equals(Integer.toString(before)));
        // A third screen shows row 0, so the post has left the folder.
        assertEquals(0, ((Spinner) open(22).findViewById(R.id.fav_spinner)).getSelectedItemPosition());
    }

    static String noticeText(NotificationManager manager) {
        // Looks up the notification posted under id 1; null means none is showing.
        Notification n = shadowOf(manager).getNotification(1);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static void waitForCompleteNotice(NotificationManager manager) {
        waitUntil(() -> "Download complete".equals(noticeText(manager)));
        // Cleared so the next wait cannot match this notice.
        manager.cancelAll();
    }

    @Test
    public void downloadGoesThroughTheDocumentPickerTheFolderChooserOrTheSavedFolder() {
        grantStorage();
        PictureActivity activity = open(14);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        File dir = activity.getCacheDir();

        // With default settings, downloading asks the document picker for a file titled with the
        // post's fileName, under request code 43.
        shadowOf(activity).clickMenuItem(R.id.picture_action_download);
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals(43, create.requestCode);
        assertEquals(activity.fileName, create.intent.getStringExtra(Intent.EXTRA_TITLE));
        // the picker's document is written through the content resolver
        Uri document = Uri.parse("content://test.documents/document/1");
        // Collects the bytes the activity writes to the picked document.
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        // A picker result for request 43 makes the picture be written through the content resolver
        // to that URI.
        activity.onActivityResult(43, Activity.RESULT_OK, new Intent().setData(document));
        waitForCompleteNotice(manager);
        assertTrue(written.size() > 0);

        // This setting switches downloads to the folder chooser.
        activity.getSharedPreferences("SettingsFile", 0).edit().putBoolean("download_system_old", true).commit();
        shadowOf(activity).clickMenuItem(R.id.picture_action_download);
        ShadowActivity.IntentForResult choose = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DirectoryChooserActivity.class.getName(), choose.intent.getComponent().getClassName());
        File chosen = new File(dir, "chosen");
        chosen.mkdirs();
        // The chooser's result code 1 and selected_dir path send the file into that folder under
        // fileName.
        activity.onActivityResult(choose.requestCode, 1, new Intent().putExtra("selected_dir", chosen.getPath()));
        waitForCompleteNotice(manager);
        // Same size as the picker download, so both routes saved the same picture.
        assertEquals(written.size(), new File(chosen, activity.fileName).length());

        // a chosen folder that is gone: the failure notice stays, no completion notice replaces it
        shadowOf(activity).clickMenuItem(R.id.picture_action_download);
        activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, 1,
                new Intent().putExtra("selected_dir", new File(dir, "gone").getPath()));
        waitUntil(() -> "Can't load picture".equals(noticeText(manager)));
        // One more second of looper time shows that no late completion notice replaces the
        // failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Can't load picture", noticeText(manager));
        manager.cancelAll();

        File saved = new File(dir, "saved");
        saved.mkdirs();
        // A saved folder in this preference skips both pickers and downloads straight into it.
        activity.getSharedPreferences("SettingsFile", 0).edit().putString("save_directory_3", saved.getPath()).commit();
        shadowOf(activity).clickMenuItem(R.id.picture_action_download);
        // No picker is started for this route.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        waitForCompleteNotice(manager);
        assertEquals(written.size(), new File(saved, activity.fileName).length());
    }

    static AlertDialog waitForFolderWarning(AlertDialog previous) {
        waitUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog must differ from previous, so an earlier warning that is still the latest
            // does not satisfy the wait.
            return dialog != null && dialog != previous && "Folder problem".equals(String.valueOf(shadowOf(dialog).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void imageTapWarnsWhenTheFileCantBeWrittenElseOffersIt() {
        grantStorage();
        File dir = saveDirectory();
        PictureActivity activity = open(19);
        // a folder in the file's place makes the write fail
        File target = new File(dir, activity.fileName);
        // A directory at the file's path makes the write fail.
        target.mkdirs();
        View image = activity.findViewById(R.id.picture_big_image);
        image.performClick();
        AlertDialog warning = waitForFolderWarning(null);
        // After a failed write nothing is offered.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // With the directory removed, the next write can succeed.
        target.delete();
        // a file the server hasn't: the same warning, and nothing is saved or offered
        activity.downloadPicture("https://gallery.example/files/999.jpg");
        waitForFolderWarning(warning);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertFalse(target.exists());
        // This time the tap downloads the picture and offers it through a chooser wrapping
        // ACTION_VIEW on a FileProvider content URI.
        image.performClick();
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.jalrira.stalkerg.ap2.provider", view.getData().getAuthority());
        // The URI's last segment is the saved fileName.
        assertEquals(activity.fileName, view.getData().getLastPathSegment());
        assertTrue(target.length() > 0);
    }

    @Test
    public void copyLinkPutsThePostPageOnTheClipboard() {
        PictureActivity activity = open(1);
        shadowOf(activity).clickMenuItem(R.id.picture_action_copy);
        Uri link = activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getUri();
        // The copied link is the post's page with lang=en.
        assertEquals("/pictures/view_post/1", link.getPath());
        assertEquals("en", link.getQueryParameter("lang"));
    }

    @Test
    public void shareSendsTheDownloadedPreview() {
        grantStorage();
        File dir = saveDirectory();
        PictureActivity activity = open(2);
        // Share downloads the preview into the save directory as preview_.jpg and sends it as
        // EXTRA_STREAM inside a chooser.
        shadowOf(activity).clickMenuItem(R.id.picture_action_share);
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.jalrira.stalkerg.ap2.provider", stream.getAuthority());
        assertEquals("preview_.jpg", stream.getLastPathSegment());
        assertTrue(new File(dir, "preview_.jpg").length() > 0);
    }

    @Test
    public void setAsWallpaperOffersTheDownloadedFile() {
        grantStorage();
        File dir = saveDirectory();
        PictureActivity activity = open(4);
        // Set-as downloads the full file under fileName and offers it with ACTION_ATTACH_DATA
        // inside a chooser.
        shadowOf(activity).clickMenuItem(R.id.picture_action_set);
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("com.jalrira.stalkerg.ap2.provider", attach.getData().getAuthority());
        assertTrue(new File(dir, activity.fileName).length() > 0);
    }
}
