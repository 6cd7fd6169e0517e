package us.belberen.timormaps;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content, shows Up in the action bar when the parent screen
 * is reachable, returns to it on Up, and logs each screen that is shown.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String TAG = "AndromoActivity";

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isParentReachable()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Log.i(TAG, getActivityTypeForAnalytics() + " shown: " + getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleId) {
        getSupportActionBar().setTitle(titleId);
    }

    /** Screens that show ads load them again here. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent().setClassName(this, ParentChecker.findParent(this))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Finds the parent screen: the first class in getParentClassNamesArray that this app declares. */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        static String findParent(AndromoActivity activity) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return className;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app: try the next name.
                }
            }
            return null;
        }
    }
}
