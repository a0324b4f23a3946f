/*
 * Shared Robolectric fixture for the gallery tests. One GalleryServer is started per JVM, and its
 * base URL is published in the gallery.server system property. Before every test, MainActivity's
 * static login and ads state is cleared, file URI exposure is made fatal and FileProvider's static
 * root cache is emptied. The static helpers drive activities the way a user would and then spin
 * the main looper through waitUntil, because loads finish on background threads. holdSerialQueue
 * lets a test decide when queued AsyncTasks may run.
 */
package com.jalrira.stalkerg.ap2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import galleryserver.GalleryServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the server replacement once, points the app at it and resets the app's static state. */
@RunWith(RobolectricTestRunner.class)
public abstract class GalleryTestBase {
    /**
     * Static, so every test instance and subclass reuses the same server; nothing here stops it.
     */
    static GalleryServer server;

    @BeforeClass
    public static void startServer() {
        // The server is started only once per JVM, but the property is set again at every class
        // start, so a value a test changed is put back.
        if (server == null) {
            server = GalleryServer.start(0);
        }
        System.setProperty("gallery.server", server.baseUrl());
    }

    @Before
    public void resetApp() {
        // These statics outlive activities, so without this a login or purchase from one test
        // would leak into the next.
        MainActivity.loggedIn = false;
        MainActivity.authToken = "";
        MainActivity.adsRemoved = false;
        // as on a device from Android 7 for this target: a file URI leaving the app throws
        StrictMode.enableDeathOnFileUriExposure();
    }

    /** FileProvider caches its roots statically, but every Robolectric test has its own data dir. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reflection on the private field; clearing the map makes FileProvider build its roots
        // again against this test's data directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    static void waitUntil(BooleanSupplier condition) {
        // At most 400 rounds of 50 ms looper time plus 25 ms real sleep, so a condition that never
        // holds fails after about 20 s of looper time and 10 s of real time. The condition is
        // checked after the looper runs, so callbacks posted by finished background work are
        // already delivered.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Queues a runnable that holds the serial AsyncTask queue until the returned latch counts down. */
    static CountDownLatch holdSerialQueue() {
        CountDownLatch latch = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one runnable at a time, so every task queued after this one waits
        // until the latch opens; an interrupt just ends the hold.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return latch;
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Starts MainActivity with the intent and waits for page 1's posts. */
    static MainActivity startMain(Intent intent) {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Page 1 counts as loaded once the grid exists and its adapter has at least one post.
        waitUntil(() -> grid(activity) != null && grid(activity).getAdapter().getCount() > 0);
        return activity;
    }

    /** Logs in through AuthActivity and returns the MainActivity intent it starts. */
    static Intent logIn(String login, String password) {
        final AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((EditText) auth.findViewById(R.id.auth_login)).setText(login);
        ((EditText) auth.findViewById(R.id.auth_password)).setText(password);
        auth.findViewById(R.id.auth_button).performClick();
        // The login is complete when AuthActivity finishes; the MainActivity intent it started is
        // then read from the shadow.
        waitUntil(auth::isFinishing);
        return shadowOf(auth).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static GridView grid(MainActivity activity) {
        return activity.findViewById(R.id.gridview);
    }

    static ImageAdapter posts(MainActivity activity) {
        return (ImageAdapter) grid(activity).getAdapter();
    }
}
