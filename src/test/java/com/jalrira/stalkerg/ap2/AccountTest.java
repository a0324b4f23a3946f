/*
 * Robolectric tests of the account screens, using the logIn, text and waitUntil helpers from
 * GalleryTestBase. They check that login and logout change the MainActivity drawer, that refusals
 * toast and store nothing, that registration leads to login, that the your-stars item searches by
 * user id, and that settings store and forget download folders. click and prefs let each test
 * press real views and read the same preferences files the app writes.
 */
package com.jalrira.stalkerg.ap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends GalleryTestBase {

    /**
     * Mode 0 is MODE_PRIVATE, the mode the activities use for the same file names.
     */
    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /** Clicks the view and returns the intent the activity started. */
    static Intent click(Activity a, int id) {
        // Clearing first means a null result shows that this click started nothing, rather than
        // pointing at an earlier start.
        shadowOf(a).clearNextStartedActivities();
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void loginShowsTheAccountDrawerAndLogoutClearsIt() {
        // logIn gives back the intent AuthActivity started; the next line checks it targets
        // MainActivity.
        Intent toMain = logIn("alice", "alice123");
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // Building MainActivity from that intent stands in for the restart the intent flags cause
        // on a device.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        assertTrue(MainActivity.loggedIn);
        assertEquals("Logout", text(main, R.id.action_auth_text));
        assertEquals("alice", text(main, R.id.user_name));
        assertEquals(View.VISIBLE, main.findViewById(R.id.action_your_star).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fav_folders).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.action_register).getVisibility());

        // Logging out starts no activity, so click returns null.
        assertNull(click(main, R.id.action_auth));
        assertFalse(MainActivity.loggedIn);
        assertEquals(main.getString(R.string.Auth), text(main, R.id.action_auth_text));
        assertEquals("Anonymous", text(main, R.id.user_name));
        assertEquals(View.VISIBLE, main.findViewById(R.id.action_register).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.action_your_star).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fav_folders).getVisibility());
        // Logout removes the token from AuthFiles as well as changing the drawer.
        assertNull(prefs("AuthFiles").getString("token", null));
        // logged out, the same item opens the login screen
        assertEquals(AuthActivity.class.getName(), click(main, R.id.action_auth).getComponent().getClassName());
    }

    @Test
    public void loginRefusalsToastAndStoreNothing() {
        // The first click has only the login filled, so it is refused locally with a toast before
        // any request.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((EditText) auth.findViewById(R.id.auth_login)).setText("alice");
        auth.findViewById(R.id.auth_button).performClick();
        assertEquals(auth.getString(R.string.Fill_all_fields), ShadowToast.getTextOfLatestToast());

        ((EditText) auth.findViewById(R.id.auth_password)).setText("wrong");
        auth.findViewById(R.id.auth_button).performClick();
        // LoginTask finishes asynchronously, so the test polls for the server's refusal text
        // instead of checking it at once.
        waitUntil(() -> "Wrong login or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(auth.isFinishing());
        assertNull(shadowOf(auth).getNextStartedActivity());
        // The refusal branch never opens an editor, so AuthFiles stays completely empty.
        assertTrue(prefs("AuthFiles").getAll().isEmpty());
    }

    static RegisterActivity register(String login, String email) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Going through the drawer item also checks that it opens the registration screen.
        Intent toRegister = click(main, R.id.action_register);
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        ((EditText) reg.findViewById(R.id.register_login)).setText(login);
        ((EditText) reg.findViewById(R.id.register_email)).setText(email);
        ((EditText) reg.findViewById(R.id.register_password)).setText("secret1");
        reg.findViewById(R.id.register_button).performClick();
        return reg;
    }

    @Test
    public void registerThenLogInWithTheNewAccount() {
        // nanoTime makes a login that has not been registered yet, so the first registration
        // succeeds on every run.
        String login = "user" + System.nanoTime();
        RegisterActivity reg = register(login, login + "@mail.example");
        // isFinishing turns true only on the success branch of RegisterTask.
        waitUntil(reg::isFinishing);
        assertEquals(reg.getString(R.string.Registered), ShadowToast.getTextOfLatestToast());
        assertEquals(AuthActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());

        // Logging in with the new login and its password shows the registration took effect, and
        // the stored username matches it.
        assertEquals(MainActivity.class.getName(), logIn(login, "secret1").getComponent().getClassName());
        assertEquals(login, prefs("AuthFiles").getString("username", null));
    }

    @Test
    public void registerRefusalsToastTheServerMessage() {
        // A taken login, then a bad email: each waits for the server's message, and the refused
        // screen stays open.
        register("alice", "other@mail.example");
        waitUntil(() -> "This login is already taken".equals(ShadowToast.getTextOfLatestToast()));
        RegisterActivity badEmail = register("user" + System.nanoTime(), "no-at-sign");
        waitUntil(() -> "Bad email address".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(badEmail.isFinishing());
        // An empty login is refused locally, so its toast is checked straight away without
        // waiting.
        register("", "x@mail.example");
        assertEquals(badEmail.getString(R.string.Fill_all_fields), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void yourStarsSearchesByTheUserId() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, logIn("alice", "alice123")).setup();
        // newIntent delivers the your-stars intent to the existing MainActivity instead of
        // building a new one.
        controller.newIntent(click(controller.get(), R.id.action_your_star));
        String url = controller.get().buildPageUrl(0);
        // The page URL must filter stars by the id the server returned for the logged-in account.
        assertTrue(url, url.contains("stars_by=1"));
    }

    static SettingsActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return Robolectric.buildActivity(SettingsActivity.class, click(main, R.id.settings_image)).setup().get();
    }

    @Test
    public void settingsChooserFolderIsStoredAndShown() {
        SettingsActivity settings = openSettings();
        // performClick toggles the box, and its listener commits the new value at once.
        settings.findViewById(R.id.settings_download_old).performClick();
        assertTrue(prefs("SettingsFile").getBoolean("download_system_old", false));

        settings.findViewById(R.id.settings_choose_folder).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("net.rdrei.android.dirchooser.DirectoryChooserActivity",
                chooser.intent.getComponent().getClassName());
        // The reply carries selected_dir, which onActivityResult stores and the label then shows.
        shadowOf(settings).receiveResult(chooser.intent, 1, new Intent().putExtra("selected_dir", "/sdcard/Pics"));
        assertEquals("/sdcard/Pics", prefs("SettingsFile").getString("save_directory_3", null));
        assertEquals("/sdcard/Pics", text(settings, R.id.settings_save_directory));
    }

    @Test
    public void settingsTreeFolderIsStoredAndForgetOrSwitchDropsIt() {
        SettingsActivity settings = openSettings();
        assertEquals(settings.getString(R.string.Ask_each_time), text(settings, R.id.settings_save_directory));
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APictures");
        // The first pass forgets the folder with the forget button, the second by toggling the
        // checkbox, which also drops it; on both passes the box is still unchecked when the folder
        // is picked, so the tree picker opens.
        for (int forget : new int[]{R.id.settings_forget_folder, R.id.settings_download_old}) {
            settings.findViewById(R.id.settings_choose_folder).performClick();
            Intent open = shadowOf(settings).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, open.getAction());
            shadowOf(settings).receiveResult(open, Activity.RESULT_OK, new Intent().setData(tree));
            assertEquals(tree.toString(), prefs("SettingsFile").getString("save_directory_3", null));
            assertEquals(tree.toString(), text(settings, R.id.settings_save_directory));
            settings.findViewById(forget).performClick();
            assertNull(prefs("SettingsFile").getString("save_directory_3", null));
            assertEquals(settings.getString(R.string.Ask_each_time), text(settings, R.id.settings_save_directory));
        }
        // After the second pass the toggle has left the box checked.
        assertTrue(((CheckBox) settings.findViewById(R.id.settings_download_old)).isChecked());
    }
}
