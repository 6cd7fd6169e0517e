package us.belberen.timormaps;

import android.app.Activity;
import android.content.pm.PackageManager;

/** Looks up what the manifest declares for an activity. */
final class ActivityIdResolver {
    /** The theme resource that the manifest gives the activity, or its application; 0 if none. */
    static int resolve(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
