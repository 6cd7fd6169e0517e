/*
 * Checks the app's launcher as the manifest declares it, not a fixed class. It builds the launcher
 * from the package's launch intent, checks each row against its string resource, then clicks each
 * row and checks which screen class the started intent names.
 */
package us.belberen.timormaps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the app's launcher lists the four maps by title and opens the one chosen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void listsTheMapsByTitleAndOpensTheChosenOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest, so this fails if the launcher
        // declaration changes.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ListView list = launcher.findViewById(android.R.id.list);
        String[] titles = {"Map35646", "Map35647", "Map35648", "Map35649"};
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            // The resource name is built as "<name>_activity_title", for example
            // Map35646_activity_title.
            int title = context.getResources().getIdentifier(titles[i] + "_activity_title", "string", context.getPackageName());
            assertEquals(context.getString(title), list.getAdapter().getItem(i));
            // getNextStartedActivity consumes the intent, so each pass reads only the start caused
            // by its own click.
            shadowOf(list).performItemClick(i);
            assertEquals(MapListActivity.class.getPackage().getName() + "." + titles[i],
                    shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
