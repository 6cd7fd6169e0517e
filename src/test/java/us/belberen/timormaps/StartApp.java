/*
 * Walks the app as a user would and prints what it sees. It opens the launcher from the package's
 * launch intent, lists its rows, then clicks each row. Each clicked intent builds that map screen,
 * and the page load callbacks are replayed so the refresh item's state can be read during and
 * after loading. Only the first map is drawn into a PNG.
 */
package us.belberen.timormaps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as the host would, and prints what each screen shows. It is
 * no test: the README's start command runs it, the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent comes from the manifest, so the real launcher is used.
        Activity launcher = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        ListView list = launcher.findViewById(android.R.id.list);
        System.out.println(launcher.getTitle() + ": " + list.getAdapter().getCount() + " maps");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shadowOf(list).performItemClick(i);
            // Each click's intent is consumed here and builds the screen exactly as it was asked
            // for.
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            AndromoActivity map = (AndromoActivity) Robolectric.buildActivity(activityClass(opened), opened).setup().get();
            WebView webView = map.findViewById(R.id.webViewMap);
            String url = shadowOf(webView).getLastLoadedUrl();
            // Read by reflection from the concrete screen class, as the screen tests do.
            MenuItem refresh = (MenuItem) map.getClass().getDeclaredField("refreshMenuItem").get(map);
            // Robolectric's WebView runs no page: the host plays the engine's load callbacks.
            WebViewClient client = shadowOf(webView).getWebViewClient();
            client.onPageStarted(webView, url, null);
            // Sampled between the two callbacks, when the item should be busy.
            String whileLoading = refresh.isActionViewExpanded() ? "busy" : "ready";
            client.onPageFinished(webView, url);
            System.out.println(map.getSupportActionBar().getTitle() + ": " + url + ", refresh item " + whileLoading
                    + " while loading, " + (refresh.isActionViewExpanded() ? "busy" : "ready") + " after");
            if (i == 0) {
                // The @Config size qualifiers give the decor view a nonzero size;
                // Bitmap.createBitmap throws on a zero width or height.
                saveScreenshot(map.getWindow().getDecorView(), "target/map-screen.png");
            }
        }
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Turns an intent's component name into the activity class that Robolectric builds.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static void saveScreenshot(View view, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory does not exist; try-with-resources closes
        // the stream either way.
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the first map: " + path);
    }
}
