/*
 * Shows a bundled HTML map page in a WebView and gives it the device location through a JavaScript
 * bridge named "andromomap". Each finished page load resets awaitingFirstFix, checks location
 * permission and starts coarse updates. The first fix is only stored, and then updates stop. When
 * the page calls refreshCurrentLocation, updates restart with fine accuracy, and the next fix is
 * compared with the stored one before refreshCurrentLocationMarker tells the page whether it
 * changed. A denied permission calls hideMyLocation in the page, and pausing the activity stops
 * updates.
 */
package us.belberen.timormaps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Map35649 extends AndromoActivity implements LocationListener
{
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches; the grant counts only when every returned entry is
     * granted.
     */
    static String[] locationPermissions =  { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so one checker is shared by all instances of this activity; isParentReachable passes
     * it the activity and the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Set in onCreateOptionsMenu and null until the menu exists, which is why showRefreshing and
     * onPageFinished check it before expanding or collapsing its action view.
     */
    MenuItem refreshMenuItem;

    /**
     * Starts at -1 in every new instance, so onCreate resolves it once per instance.
     */
    int themeId = -1;

    private int savedIndex = -1;

    WebView webView = null;
    /**
     * Best fix held so far; written on the UI thread and read by the bridge getters. Once non-null
     * it is only ever replaced by another location, never cleared.
     */
    private Location lastLocation = null;
    /**
     * Obtained in startLocationUpdates and null until then, so stopLocationUpdates does nothing
     * before the first start.
     */
    private LocationManager locationManager = null;
    /**
     * Starts true; every location path, including each bridge method, checks it first and does
     * nothing or returns a default when it is false.
     */
    boolean locationEnabled = true;
    /**
     * True while the coming fix is only a quick coarse one: onPageFinished sets it, and the first
     * fix clears it. refreshCurrentLocation also clears it, so the following start asks for fine
     * accuracy.
     */
    boolean awaitingFirstFix = true;
    /**
     * True from onPageStarted until onPageFinished.
     */
    boolean pageLoading = false;

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Map35649_activity_title);
    }

    @Override
    protected void setContentView()
    {
        // Inflates the layout that holds webViewMap and contentAdLayout.
        setContentView(R.layout.map_main);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (themeId == -1)
        {
            themeId = ActivityIdResolver.resolve(this);
        }
        setToolbarTitle(R.string.Map35649_activity_title);

            // When the layout has no map WebView, no page loads and no location work starts, but
            // the ad banner below still loads.
            webView = findViewById(R.id.webViewMap);
            if (webView != null)
            {
                WebSettings webSettings = webView.getSettings();
                // The bridge calls and every javascript: URL this activity loads need JavaScript
                // enabled.
                webSettings.setJavaScriptEnabled(true);

                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

                // Exposes JavaScriptInterface to page scripts as window.andromomap; the WebView
                // calls its methods on a background thread rather than the UI thread.
                webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

                webView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public final void onPageStarted(WebView view, String url, Bitmap favicon)
                    {
                        // pageLoading lets onCreateOptionsMenu show the refreshing state on a menu
                        // that is created mid-load.
                        pageLoading = true;
                        showRefreshing();
                    }

                    @Override
                    public final void onPageFinished(WebView view, String url)
                    {
                        // Each load restarts the two-step cycle: the coming start uses coarse
                        // accuracy, and its first fix is only stored, not pushed to the page.
                        awaitingFirstFix = true;
                        pageLoading = false;

                        if (locationEnabled)
                        {
                            // Both permissions must be held. If either is missing, the activity
                            // asks again, and the answer arrives in onRequestPermissionsResult
                            // with code 1.
                            if (ActivityCompat.checkSelfPermission(Map35649.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                    ||
                                    ActivityCompat.checkSelfPermission(Map35649.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                                    {
                                        // Check if we should show an explanation
                                if (ActivityCompat.shouldShowRequestPermissionRationale(Map35649.this,
                                        android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Map35649.this,
                                        android.Manifest.permission.ACCESS_COARSE_LOCATION))
                                {
                                    String locationPermReason = getString(R.string.location_permission_request);
                                    // Show an explanation to the user *asynchronously* -- don't block
                                    // this thread waiting for the user's response! After the user
                                    // sees the explanation, try again to request the permission.
                                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // Cancel hides the location display in the page and OK
                                            // repeats the permission request; any other button
                                            // value does nothing.
                                            switch (which)
                                            {
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    runOnUiThread(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            webView.loadUrl("javascript:hideMyLocation()");
                                                        }
                                                    });
                                                    break;
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    ActivityCompat.requestPermissions(Map35649.this,
                                                            locationPermissions,
                                                            1);
                                                    break;
                                            }
                                        }
                                    };
                                    // Dismissing the dialog with back or a touch outside it acts
                                    // like Cancel and also hides the location display.
                                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public void onCancel(DialogInterface dialog)
                                        {
                                            runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    webView.loadUrl("javascript:hideMyLocation()");
                                                }
                                            });
                                        }
                                    };

                                    // show returns at once; the listeners above act on the user's
                                    // choice later, on the UI thread.
                                    final AlertDialog dialog = new AlertDialog.Builder(Map35649.this)
                                            .setMessage(locationPermReason)
                                                    .setPositiveButton(android.R.string.ok, onClickListener)
                                                    .setNegativeButton(android.R.string.cancel, onClickListener)
                                                    .setOnCancelListener(onCancelListener)
                                                    .create();
                                    dialog.show();

                                } else {
                                    // No explanation needed, we can request the permission.
                                    ActivityCompat.requestPermissions(Map35649.this,
                                            locationPermissions,
                                            1);
                                }
                            }
                            else
                            {
                                // Permission is already held, so updates start straight away.
                                startLocationUpdates();
                            }
                        }
                        // Ends the refreshing state that showRefreshing started in onPageStarted.
                        if (refreshMenuItem != null)
                        {
                            MenuItemCompat.collapseActionView(refreshMenuItem);
                        }
                    }
                });

                // Loads the map page from the app's assets; this fires onPageStarted and, once the
                // page has loaded, onPageFinished.
                webView.loadUrl("file:///android_asset/Map35649/map.html");
            }
            AdBannerLoader.load(this, findViewById(R.id.contentAdLayout));

    }

    @SuppressLint("NewApi")
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // On any configuration change, such as rotation, the page is asked to close its open info
        // window. runOnUiThread runs the call at once when already on the UI thread.
        if (webView != null)
        {
            runOnUiThread(
                new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        webView.loadUrl("javascript:closeActiveInfoWindow()");
                    }
                });
        }
    }

    /**
     * Expands the refresh item's action view to show loading. If the menu does not exist yet,
     * onCreateOptionsMenu repeats this while pageLoading is set.
     */
    protected final void showRefreshing()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(R.menu.map_options_menu, menu);
        // Kept so the page callbacks can expand and collapse this item later.
        refreshMenuItem = menu.findItem(R.id.refresh);
        // The menu can be built after a load has already started. This shows the refreshing
        // state in that case.
        if (pageLoading)
        {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        // Reloading fires onPageStarted and onPageFinished again, so the location cycle restarts
        // with a coarse first fix.
        if (itemId == R.id.refresh)
        {
            webView.reload();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pauses the WebView along with the activity, then removes the location listener. Updates
        // start again only when a page finishes loading, a permission grant arrives or the page
        // calls refreshCurrentLocation; onResume does not restart them.
        invokeWebViewMethod("onPause");

        stopLocationUpdates();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Repeats the banner load done in onCreate.
        AdBannerLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Calls a public no-argument WebView method by name through reflection, so onPause and
     * onResume reach the WebView. A missing or inaccessible method is ignored, and an exception
     * thrown inside the method ends the call quietly.
     */
    private void invokeWebViewMethod(String name)
    {
        if (webView != null)
        {
            try
            {
                Method method = WebView.class.getMethod(name);
                if (method != null)
                {
                    method.invoke(webView);
                }
            }
            catch (NoSuchMethodException ex)
            {
                // We'll let this pass without doing anything
            }
            catch (IllegalAccessException exc)
            {
                // We'll let this pass without doing anything
            }
            catch (InvocationTargetException exi)
            {
                return;
            }
        }
    }

    /**
     * Detaches this activity from the manager; the manager is still null if updates were never
     * started.
     */
    private void stopLocationUpdates()
    {
        if (locationEnabled)
        {
            if (locationManager != null)
            {
                //noinspection MissingPermission
                locationManager.removeUpdates(this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // An empty result array, as when the request is interrupted, counts as denied.
                // Otherwise every entry must be granted; for example {GRANTED, DENIED} turns this
                // false at the second entry and breaks the loop.
                boolean permissionsGranted = (grantResults.length > 0);
                if (permissionsGranted)
                {
                    for (int grantResult : grantResults)
                    {
                        if (grantResult != PackageManager.PERMISSION_GRANTED)
                        {
                            permissionsGranted = false;
                            break;
                        }
                    }
                }

                if (permissionsGranted)
                {
                    startLocationUpdates();

                } else
                {
                    // On denial, updates do not start and the page is told to hide its location
                    // display.
                    runOnUiThread(
                        new Runnable() 
                        {
                            @Override
                            public void run() 
                            {
                                webView.loadUrl("javascript:hideMyLocation()");
                            }
                        });
                }
                break;
            }
            // Any other request code goes to the base class.
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * Every caller runs this on the UI thread, so fixes reach onLocationChanged on the main
     * looper.
     */
    final void startLocationUpdates()
    {
        if (locationEnabled)
        {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null)
            {
                Criteria criteria = new Criteria();
                // Coarse accuracy favours a quick first fix after a page load, and fine accuracy
                // serves a refresh the page asked for.
                if (awaitingFirstFix)
                {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                }
                else
                {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                // Only enabled providers count. When none matches, provider is null and nothing
                // starts, so the page gets no marker update.
                String provider = locationManager.getBestProvider(criteria, true);
                if (provider != null)
                {
                    // Zero minimum time and distance deliver every fix; onLocationChanged stops
                    // the updates after handling one while the WebView exists.
                    locationManager.requestLocationUpdates(provider, 0, 0, this);
                    // A cached fix, which can be null or old, is taken only when no fix is held.
                    if (lastLocation == null)
                    {
                        //noinspection MissingPermission
                        lastLocation = locationManager.getLastKnownLocation(provider);
                    }
                }
            }
        }
    }

    @Override
    public void onLocationChanged(final Location location)
    {
        if (locationEnabled)
        {
            if (location != null)
            {
                // The first fix after a page load is stored and updates stop without telling the
                // page. The page can read it through the bridge or ask for a refresh.
                if (awaitingFirstFix)
                {
                    lastLocation = location;
                    stopLocationUpdates();
                    awaitingFirstFix = false;
                    return;
                }

                if (webView != null)
                {
                    // With no stored fix yet, this one is taken and the page is told that the
                    // marker changed.
                    if (lastLocation == null)
                    {
                        lastLocation = location;
                        runOnUiThread(
                            new Runnable() 
                            {
                                @Override
                                public void run() 
                                {
                                    webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            });
                    }
                    else
                    {
                        // Accuracy is a radius in metres, and smaller is better. The difference is
                        // truncated to int before the sign test: a new 12.0 against a stored 30.0
                        // gives -18, so the new fix wins; 29.6 against 30.0 gives -0.4, which
                        // truncates to 0, so the stored fix stays.
                        if (location.hasAccuracy() && lastLocation.hasAccuracy())
                        {
                            float accuracyDifference = location.getAccuracy() - lastLocation.getAccuracy();
                            boolean newLocationMoreAccurate = (int) accuracyDifference < 0;

                            if (newLocationMoreAccurate)
                            {
                                lastLocation = location;
                                runOnUiThread(
                                    new Runnable() 
                                    {
                                        @Override
                                        public void run() 
                                        {
                                            webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                        }
                                    });
                            }
                            else
                            {
                                // Keep the more accurate stored location
                                runOnUiThread(
                                    new Runnable() 
                                    {
                                        @Override
                                        public void run() 
                                        {
                                            // false tells the page that the stored location was
                                            // kept.
                                            webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                        }
                                    });
                            }
                        }
                        else
                        {
                            // When either fix lacks accuracy, the newer fix replaces the stored
                            // one.
                            lastLocation = location;
                            runOnUiThread(
                                new Runnable() 
                                {
                                    @Override
                                    public void run() 
                                    {
                                        webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                    }
                                });
                        }
                    }

                    // One fix ends each refresh; further fixes need another call to
                    // startLocationUpdates.
                    stopLocationUpdates();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Map";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Provider changes are ignored; getBestProvider picks again on the next start.
     */
    @Override
    public void onProviderDisabled(String s)
    {
    }

    @Override
    public void onProviderEnabled(String s)
    {
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle)
    {
    }

    /**
     * Bridge methods the page calls through andromomap. They run on a WebView background thread,
     * and only refreshCurrentLocation moves to the UI thread before touching location state.
     */
    public class JavaScriptInterface
    {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public double getLatitude()
        {
            if (locationEnabled)
            {
                if (lastLocation != null)
                {
                    return lastLocation.getLatitude();
                }
            }
            // Returns 0 when no fix exists. Because 0 is also a valid coordinate,
            // isLocationAvailable tells the two cases apart.
            return 0;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public double getLongitude()
        {
            if (locationEnabled)
            {
                if (lastLocation != null)
                {
                    return lastLocation.getLongitude();
                }
            }
            return 0;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void refreshCurrentLocation()
        {
            // The request is handed to the UI thread, which owns awaitingFirstFix, lastLocation
            // and locationManager and so receives the fixes too.
            if (Thread.currentThread() != getMainLooper().getThread())
            {
                runOnUiThread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Runs this same method again, now on the UI thread, where the check
                            // above passes.
                            refreshCurrentLocation();
                        }
                    });
                return;
            }
            if (locationEnabled)
            {
                // Cleared so that startLocationUpdates asks for fine accuracy and the next fix is
                // compared and pushed to the page instead of only being stored.
                awaitingFirstFix = false;
                if (ActivityCompat.checkSelfPermission(Map35649.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        ||
                        ActivityCompat.checkSelfPermission(Map35649.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    // Check if we should show an explanation
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Map35649.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Map35649.this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        String locationPermReason = getString(R.string.location_permission_request);
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Same choices as the page-load dialog: Cancel hides the location
                                // display, and OK requests both permissions again.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        runOnUiThread(
                                            new Runnable() 
                                            {
                                                @Override
                                                public void run() 
                                                {
                                                    webView.loadUrl("javascript:hideMyLocation()");
                                                }
                                            });
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Map35649.this,
                                                locationPermissions,
                                                1);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                runOnUiThread(
                                    new Runnable() 
                                    {
                                        @Override
                                        public void run() 
                                        {
                                            webView.loadUrl("javascript:hideMyLocation()");
                                        }
                                    });
                            }
                        };

                        final AlertDialog dialog = new AlertDialog.Builder(Map35649.this)
                                .setMessage(locationPermReason)
                                        .setPositiveButton(android.R.string.ok, onClickListener)
                                        .setNegativeButton(android.R.string.cancel, onClickListener)
                                        .setOnCancelListener(onCancelListener)
                                        .create();
                        dialog.show();

                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Map35649.this,
                                locationPermissions,
                                1);
                    }
                }
                else
                {
                    // With permission held, updates start now; otherwise they start from
                    // onRequestPermissionsResult once both are granted.
                    startLocationUpdates();
                }
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void stopLocationRequest()
        {
            if (locationEnabled)
            {
                // Removes the listener even during a refresh, so no further fix reaches
                // onLocationChanged until the next start.
                stopLocationUpdates();
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean isLocationAvailable()
        {
            if (locationEnabled)
            {
                // True once any fix, including a cached last-known one, has been stored; it stays
                // true because lastLocation is never cleared.
                return lastLocation != null;
            }
            return false;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude)
        {
            if (locationEnabled)
            {
                // Coordinates are joined as "lat,lng" using Java's double formatting, so -8.55 and
                // 125.57 give q=-8.55,125.57. The result is true when at least one activity
                // matches the default category.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                return getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
            }
            return false;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void navigateToLocation(double latitude, double longitude)
        {
            if (locationEnabled)
            {
                // Builds the same URI as isNavigationAppAvailable. When no activity handles it,
                // startActivity throws ActivityNotFoundException, so callers test with
                // isNavigationAppAvailable first.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                startActivity(intent);
            }
        }
    }
}
