// The start: launches MainActivity under Robolectric (the phone's stand-in) against the gallery
// server replacement, lets page 1 load, prints what the screen shows and writes a screenshot.
// Run by stubs/start; not a test (surefire's default includes leave it out).
package galleryserver;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.PagerTitleStrip;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.jalrira.stalkerg.ap2.ImageAdapter;
import com.jalrira.stalkerg.ap2.MainActivity;
import com.jalrira.stalkerg.ap2.R;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Robolectric lets MainActivity run off-device, and NATIVE graphics mode makes the final draw
 * produce real pixels for the PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowMainScreen {
    @Test
    public void show() throws Exception {
        GalleryServer server = GalleryServer.start(0);
        // Set before the activity is built, so anything reading gallery.server during setup sees
        // the loopback address.
        System.setProperty("gallery.server", server.baseUrl());
        System.out.println("gallery server replacement: " + server.baseUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = null;
        // Up to 300 rounds, each advancing the main looper's clock by 50 ms and sleeping 20 ms of
        // real time so network threads can answer. The loop stops once the grid exists and holds
        // at least one item, or after the last round, whichever comes first.
        for (int i = 0; i < 300 && (grid == null || grid.getAdapter().getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
            grid = activity.findViewById(R.id.gridview);
        }
        // A fixed 20 rounds, about 1 s of real sleep, with no check of how many images arrived.
        for (int i = 0; i < 20; i++) { // let Picasso deliver the thumbnails
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        Toolbar toolbar = activity.findViewById(R.id.my_awesome_toolbar);
        System.out.println("toolbar title: " + toolbar.getTitle());
        PagerTitleStrip strip = activity.findViewById(R.id.pagerTitleStrip);
        // The strip's children are TextViews, and empty titles are skipped, so only visible ones
        // print.
        for (int i = 0; i < strip.getChildCount(); i++) {
            CharSequence text = ((TextView) strip.getChildAt(i)).getText();
            if (text.length() > 0) {
                System.out.println("page strip: " + text);
            }
        }
        ImageAdapter adapter = (ImageAdapter) grid.getAdapter();
        System.out.println("thumbnails: " + adapter.posts.size());
        for (JSONObject post : adapter.posts) {
            System.out.println("  " + post.getString("small_preview"));
        }
        View root = activity.getWindow().getDecorView();
        // The whole decor view, toolbar included, is drawn at its laid-out size; quality 100 has
        // no effect because PNG is lossless, and the relative path lands under the working
        // directory's target folder.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        server.stop();
    }
}
