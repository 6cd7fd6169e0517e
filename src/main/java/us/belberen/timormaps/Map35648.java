/*
 * Shows a map page bundled with the app in a WebView and feeds it the device location through a
 * JavaScript bridge. onCreate loads the page; when it finishes loading, the location permissions
 * are checked and startLocationUpdates registers this activity as the LocationListener.
 * onLocationChanged keeps one fix in currentLocation and tells the page to redraw its marker,
 * while the page reads coordinates back through JavaScriptInterface. The firstFix flag switches
 * between a quick coarse first fix and later fine-accuracy refreshes that keep only better fixes.
 * pageLoading and refreshMenuItem tie the toolbar refresh item to page loads, and onPause pauses
 * the WebView and stops location updates.
 */
package us.belberen.timormaps;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Map35648 extends AndromoActivity implements LocationListener {

    /**
     * -1 marks the theme as not yet resolved; onCreate resolves it only while it still holds -1.
     */
    int themeId = -1;

    private int pendingIndex = -1;

    WebView mapView = null;

    /**
     * The single fix shared by the listener callbacks and the bridge getters. It is null until a
     * fix arrives or a cached fix is read, and while null the page is told no location is
     * available.
     */
    private Location currentLocation = null;

    /**
     * Assigned by startLocationUpdates, so it stays null until location is first requested;
     * stopLocationUpdates does nothing while it is null.
     */
    private LocationManager locationManager = null;
    /**
     * Every location path checks this flag first; when it is false no updates are requested and
     * the bridge reports no location and no navigation.
     */
    boolean locationEnabled = true;
    /**
     * Both permissions are always requested together with request code 1, the code that
     * onRequestPermissionsResult matches.
     */
    static String[] locationPermissions = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};

    /**
     * While true, coarse accuracy is requested and the next fix is accepted whatever its accuracy.
     * Each finished page load sets it to true again, and the first fix or a refresh request from
     * the page clears it.
     */
    boolean firstFix = true;

    /**
     * Set when a page load starts so that a menu created later can still show the refresh spinner.
     */
    boolean pageLoading = false;
    /**
     * Null until the options menu is inflated, so showRefreshing and the page-finished handler
     * both check it first.
     */
    MenuItem refreshMenuItem;

    private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map35648_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prevents a value that is already set from being resolved again.
        if (themeId == -1) {
            themeId = ActivityIdResolver.resolve(this);
        }

        setToolbarTitle(R.string.Map35648_activity_title);
        mapView = findViewById(R.id.webViewMap);

        if (mapView != null) {
            // The map page is script driven and reaches this activity through the object
            // registered as andromomap.
            mapView.getSettings().setJavaScriptEnabled(true);
            mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

            // Force links and redirects to open in the WebView instead of in a browser
            mapView.setWebViewClient(new WebViewClient() {

                @Override
                public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // The flag is set before showRefreshing so that onCreateOptionsMenu can expand
                    // the item if the menu does not exist yet.
                    pageLoading = true;
                    showRefreshing();
                }

                @Override
                public final void onPageFinished(WebView webview, String url) {
                    // Resetting firstFix makes every load, including a refresh reload, start with
                    // a coarse fix that is accepted at once.
                    firstFix = true;
                    pageLoading = false;
                    if (locationEnabled) {
                        // Updates start only when both permissions are held; otherwise the dialog
                        // or the system prompt leads to onRequestPermissionsResult, which starts
                        // them.
                        if (ContextCompat.checkSelfPermission(Map35648.this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                && ContextCompat.checkSelfPermission(Map35648.this, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // Permissions already granted, proceed with location
                            startLocationUpdates();
                        } else {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(Map35648.this, ACCESS_FINE_LOCATION)
                                    || ActivityCompat.shouldShowRequestPermissionRationale(Map35648.this, ACCESS_COARSE_LOCATION)) {
                                // Provide an additional rationale to the user. This would happen if the user denied the permission
                                // previously but didn't check the "Don't ask again" checkbox
                                String message = getString(R.string.location_permission_request);
                                // One listener is attached to both buttons, so the switch on which
                                // tells OK from Cancel.
                                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Call ActivityCompat.requestPermissions
                                                ActivityCompat.requestPermissions(Map35648.this, locationPermissions, 1);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                // Declining makes the page hide its own-location
                                                // display instead of waiting for a fix that will not
                                                // come.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mapView.loadUrl("javascript:hideMyLocation()");
                                                    }
                                                });
                                                break;
                                        }
                                    }
                                };
                                // Dismissing the dialog without pressing a button is handled the
                                // same as Cancel.
                                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mapView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                    }
                                };
                                new AlertDialog.Builder(Map35648.this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).
                                        setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
                            } else {
                                // Location permission has not been granted or denied yet so request it.
                                ActivityCompat.requestPermissions(Map35648.this, locationPermissions, 1);
                            }
                        }
                    }
                    // Collapsing the action view ends the spinner that onPageStarted expanded.
                    if (refreshMenuItem != null) {
                        MenuItemCompat.collapseActionView(refreshMenuItem);
                    }
                }
            });

            mapView.loadUrl("file:///android_asset/Map35648/map.html");
        }

        final LinearLayout contentAdFrame = findViewById(R.id.contentAdLayout);
        AdBannerLoader.load(this, contentAdFrame);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The info window is closed after a rotation or other configuration change, through a page
        // function.
        if (mapView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Close the active info window
                    mapView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    @SuppressLint("NewApi")
    protected final void showRefreshing() {
        // Expanding the refresh item's action view is what shows page loading in the toolbar.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_options_menu, menu);
        // The item is kept so that page load callbacks can expand and collapse it later.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloading fires onPageStarted and onPageFinished again, so the spinner shows and
                // the location flow runs again from a coarse first fix.
                mapView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused and location updates are removed so no fixes arrive while the
        // screen is not in front.
        invokeWebViewMethod("onPause");
        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location updates are not restarted here; they start again after a page load, a
        // permission grant or a refresh request from the page.
        invokeWebViewMethod("onResume");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdFrame = findViewById(R.id.contentAdLayout);
        AdBannerLoader.load(this, contentAdFrame);
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method or a
     * failing call is ignored, so the call then does nothing.
     */
    private void invokeWebViewMethod(final String methodName) {
        if (mapView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                if (method != null) {
                    method.invoke(mapView);
                }
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    private void stopLocationUpdates() {
        // locationManager is null until startLocationUpdates has run, and removeUpdates needs an
        // instance.
        if (locationEnabled && locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty
            boolean allGranted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                // Permission was granted
                startLocationUpdates();
            } else {
                // User appears to have denied permission
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mapView.loadUrl("javascript:hideMyLocation()");
                    }
                });
            }
        } else {
            // Pass any other results on to the parent
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Each call fetches the location service again and registers this activity as the listener
     * with the best enabled provider. A cached fix is read immediately when no fix is held.
     */
    final void startLocationUpdates() {
        if (locationEnabled) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                String locationProvider = null;
                Criteria criteria = new Criteria();
                // Coarse accuracy for the first fix lets a quicker provider answer; refreshes ask
                // for fine accuracy.
                if (firstFix) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                // Passing true limits the choice to enabled providers; a null result means none
                // qualifies, and then nothing is registered.
                locationProvider = locationManager.getBestProvider(criteria, true);
                if (locationProvider != null) {
                    // A minimum time and distance of zero deliver every update, but
                    // onLocationChanged removes the listener after the first fix it handles.
                    locationManager.requestLocationUpdates(locationProvider, 0, 0, this);
                    // The provider's cached fix, possibly null or old, fills in only when no fix
                    // is held, so it never replaces the fix that the next one is compared against.
                    if (currentLocation == null) {
                        currentLocation = locationManager.getLastKnownLocation(locationProvider);
                    }
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored, as are all fixes while location is turned off.
        if (locationEnabled && location != null) {
            // A first fix only stores the location and stops updates; the page is not called here
            // and reads the fix through the bridge getters.
            if (firstFix) {
                // Grab first location regardless of the accuracy
                currentLocation = location;
                stopLocationUpdates();
                firstFix = false;
            } else if (mapView != null) {
                // Only accept a new location if it is more accurate
                if (currentLocation == null) {
                    currentLocation = location;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    });
                } else if (location.hasAccuracy() && currentLocation.hasAccuracy()) {
                    if ((int) (location.getAccuracy() - currentLocation.getAccuracy()) < 0) {
                        currentLocation = location;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    } else {
                        // The stored fix is kept and the page is called with false.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mapView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                            }
                        });
                    }
                } else {
                    // When either fix has no accuracy they cannot be compared, so the newer one
                    // replaces the stored one.
                    currentLocation = location;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    });
                }
                // Updates are stopped after each fix handled here, so one refresh request from the
                // page yields at most one comparison.
                stopLocationUpdates();
            }
        }
    }

    /**
     * These callbacks are required by LocationListener; provider changes are not acted on.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * The map page calls these methods from JavaScript. WebView runs them on a background thread
     * rather than the UI thread, which is why the page-facing work is posted back to the UI
     * thread.
     */
    public class JavaScriptInterface {

        @JavascriptInterface
        public boolean isLocationAvailable() {
            // The page can call this before reading coordinates, since the getters return 0.0 when
            // there is no fix.
            return locationEnabled && (currentLocation != null);
        }

        @JavascriptInterface
        public double getLatitude() {
            if (locationEnabled && (currentLocation != null)) {
                return currentLocation.getLatitude();
            }
            // 0.0 means there is no fix; it is not a real coordinate.
            return 0.0;
        }

        @JavascriptInterface
        public double getLongitude() {
            if (locationEnabled && (currentLocation != null)) {
                return currentLocation.getLongitude();
            }
            return 0.0;
        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(double lat, double lon) {
            if (locationEnabled) {
                // The doubles are joined with their default Java string form, for example 1.5 and
                // -8.25 give q=1.5,-8.25.
                String uri = "google.navigation:q=" + lat + "," + lon;
                Intent navigationIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                // True when at least one installed activity resolves this navigation URI as a
                // default match.
                return (getPackageManager().queryIntentActivities(navigationIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0);
            }
            return false;
        }

        @JavascriptInterface
        public void refreshCurrentLocation() {
            // The request is handed to the UI thread, which owns firstFix, currentLocation and
            // locationManager and so receives the fixes too.
            if (Thread.currentThread() != getMainLooper().getThread()) {
                // The method posts itself to the UI thread and returns, so its body runs once, on
                // that thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshCurrentLocation();
                    }
                });
                return;
            }
            if (locationEnabled) {
                // Clearing firstFix makes startLocationUpdates request fine accuracy and makes
                // onLocationChanged compare the next fix with the stored one instead of taking it
                // unconditionally.
                firstFix = false;
                if (locationEnabled) {
                    if (ContextCompat.checkSelfPermission(Map35648.this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(Map35648.this, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Permissions already granted, proceed with location
                        startLocationUpdates();
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(Map35648.this, ACCESS_FINE_LOCATION)
                                || ActivityCompat.shouldShowRequestPermissionRationale(Map35648.this, ACCESS_COARSE_LOCATION)) {
                            // Provide an additional rationale to the user. This would happen if the user denied the permission
                            // previously but didn't check the "Don't ask again" checkbox
                            String message = getString(R.string.location_permission_request);
                            // As with the page-load dialog, one listener serves both buttons and
                            // the switch tells them apart.
                            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Call ActivityCompat.requestPermissions
                                            ActivityCompat.requestPermissions(Map35648.this, locationPermissions, 1);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mapView.loadUrl("javascript:hideMyLocation()");
                                                }
                                            });
                                            break;
                                    }
                                }
                            };
                            // Dismissing the dialog is treated the same as Cancel, and the page is
                            // told to hide its location display.
                            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mapView.loadUrl("javascript:hideMyLocation()");
                                        }
                                    });
                                }
                            };
                            new AlertDialog.Builder(Map35648.this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).
                                    setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
                        } else {
                            // Location permission has not been granted or denied yet so request it.
                            ActivityCompat.requestPermissions(Map35648.this, locationPermissions, 1);
                        }
                    }
                }
            }
        }

        @JavascriptInterface
        public void stopLocationRequest() {
            if (locationEnabled) {
                // This lets the page end a refresh request before a fix arrives.
                stopLocationUpdates();
            }
        }

        @JavascriptInterface
        public void navigateToLocation(double lat, double lon) {
            if (locationEnabled) {
                String uri = "google.navigation:q=" + lat + "," + lon;
                Intent navigationIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                // The intent is started without checking for a handler here;
                // isNavigationAppAvailable performs that lookup for the same URI.
                startActivity(navigationIntent);
            }
        }

    }

}
