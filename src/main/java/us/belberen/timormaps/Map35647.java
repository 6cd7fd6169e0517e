/*
 * Shows a map page bundled with the app in a WebView and passes it the device location through a
 * script bridge. Each finished page load checks the two location permissions, asking for them
 * through a rationale dialog or the system prompt, then registers for coarse updates and silently
 * keeps the first fix. The page can later ask for a fine fix, and the accepted or rejected update
 * is reported back by calling refreshCurrentLocationMarker in the page. The bridge, the WebView
 * client and the listener callbacks share firstFix, currentLocation and locationManager, and
 * updates are removed after each fix and on pause. A refusal makes the page hide its location
 * marker.
 */
package us.belberen.timormaps;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Acts as the LocationListener registered with LocationManager, so removeUpdates(this) drops every
 * registration made by startLocationUpdates.
 */
public class Map35647 extends AndromoActivity implements LocationListener {
    /**
     * Resolved in onCreate only while it still holds -1.
     */
    int themeId = -1;
    private int pendingRequestCode = -1;

    /**
     * One checker shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Check whether the parent activity is available.
     *
     * @return true if parent activity still exists
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
      // The class names come from the activity_000_classes string array resource, so changing the
      // list means editing that resource.
      return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * getActivityTypeForAnalytics specific to the activity
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
      return "Map";
    }

    /**
     * getActivityTitleForAnalytics specific to the activity
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
      // Same string resource that onCreate passes to setToolbarTitle.
      return getString(R.string.Map35647_activity_title);
    }

    /**
     * getHandleCustomWindowColor specific to the activity
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
      return false;
    }

    /**
     * isDetailActivity specific to the activity
     */
    @Override
    protected boolean isDetailActivity()
    {
      return false;
    }

    /**
     * isToolbarEnabled specific to the activity
     */
    @Override
    protected boolean isToolbarEnabled()
    {
      return true;
    }

    /**
     * setContentView specific to the activity
     */
    @Override
    protected void setContentView()
    {
      // The layout supplies webViewMap and contentAdLayout, the views looked up in onCreate and
      // onDelayedAdLoad.
      setContentView(R.layout.map_main);

    }

    // Menu
    MenuItem refreshMenuItem;

    /**
     * Null until onCreate finds the view; onCreate, onConfigurationChanged, invokeWebViewMethod
     * and onLocationChanged check for null before using it.
     */
    WebView mapView = null;
    /**
     * Latest accepted fix, written on the UI thread by startLocationUpdates and onLocationChanged
     * and read by the bridge getters; null means no fix yet.
     */
    private Location currentLocation = null;
    /**
     * Set in startLocationUpdates; null before the first start, which is why stopLocationUpdates
     * checks it.
     */
    private LocationManager locationManager = null;

    /**
     * Checked by every bridge method and location routine; it starts true and nothing in this
     * class changes it.
     */
    boolean locationEnabled = true;
    /**
     * True selects coarse accuracy and a silent store of the first fix; false selects fine
     * accuracy and a marker refresh in the page. onPageFinished sets it true,
     * refreshCurrentLocation and the first fix set it false.
     */
    boolean firstFix = true;
    /**
     * True between onPageStarted and onPageFinished, so a menu built during a load can still show
     * the loading state.
     */
    boolean pageLoading = false;

    /**
     * Registered under the name "andromomap"; page script calls these methods on a WebView thread,
     * not the UI thread.
     */
    public class JavaScriptInterface {
        /**
         * Returns 0 both without a fix and with location off, so a real latitude of 0 can only be
         * told apart through isLocationAvailable.
         */
        @JavascriptInterface
        public double getLatitude() {
            if (locationEnabled) {
                if (currentLocation == null) {
                    return 0;
                }
                return currentLocation.getLatitude();
            }
            return 0;
        }

        /**
         * Same rule as getLatitude: 0 when no fix is held.
         */
        @JavascriptInterface
        public double getLongitude() {
            if (locationEnabled) {
                if (currentLocation == null) {
                    return 0;
                }
                return currentLocation.getLongitude();
            }
            return 0;
        }

        /**
         * Starts a fine-accuracy fix cycle. With both permissions held it registers at once;
         * otherwise a grant reaches onRequestPermissionsResult, which starts updates with firstFix
         * still false.
         */
        @JavascriptInterface
        public void refreshCurrentLocation() {
            // The request is handed to the UI thread, which owns firstFix, currentLocation
            // and locationManager and so receives the fixes too.
            if (Thread.currentThread() != getMainLooper().getThread()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshCurrentLocation();
                    }
                });
                return;
            }
            if (locationEnabled) {
                // Cleared before any request so the next update takes the else branch in
                // onLocationChanged and the page gets a refreshCurrentLocationMarker call.
                firstFix = false;
                int fineLocationPermission = ContextCompat.checkSelfPermission(Map35647.this, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocationPermission = ContextCompat.checkSelfPermission(Map35647.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                // Both permissions must be granted; if either is missing, both are requested.
                if (fineLocationPermission != PackageManager.PERMISSION_GRANTED
                    || coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
                    final String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION,
                                                   Manifest.permission.ACCESS_COARSE_LOCATION };
                    // The rationale check is true when the user has refused before without
                    // choosing never to be asked again; then an explanation dialog comes first,
                    // and only its OK button leads to the system prompt.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Map35647.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Map35647.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message =
                                getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK asks the system for the permissions; Cancel hides the
                                // location marker in the page.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Map35647.this, permissions,
                                                                          PERMISSIONS_REQUEST_GET_LOCATION);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Don't leave the location marker hanging in space
                                                mapView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without a button counts as a refusal and hides the
                        // marker, as Cancel does.
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run() {
                                      mapView.loadUrl("javascript:hideMyLocation()");
                                    }
                                });
                            }
                        };
                        // Both buttons share one listener, which tells them apart by its which
                        // argument.
                        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(Map35647.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
                        // Make the resulting dialog visible.
                        b.create().show();
                    } else {
                        // Let the OS ask the user for the permissions.
                        ActivityCompat.requestPermissions(Map35647.this, permissions, PERMISSIONS_REQUEST_GET_LOCATION);
                    }
                } else {
                  // Permissions already held: register straight away.
                  startLocationUpdates();
                }
            }
        }

        /**
         * Lets the page end a pending fix request; stopLocationUpdates does nothing while
         * locationManager is still null.
         */
        @JavascriptInterface
        public void stopLocationRequest() {
            if (locationEnabled) {
                stopLocationUpdates();
            }
        }

        /**
         * True once any fix is held, including a last known location taken in
         * startLocationUpdates, which may be old.
         */
        @JavascriptInterface
        public boolean isLocationAvailable() {
            if (locationEnabled) {
                if (currentLocation == null) {
                    return false;
                }
                return true;
            }
            return false;
        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude) {
            if (locationEnabled) {
                // Coordinates go into the URI in Java's default double format, so 1.5 and -2.25
                // give "google.navigation:q=1.5,-2.25".
                Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                PackageManager packageManager = getPackageManager();
                // MATCH_DEFAULT_ONLY keeps only activities that accept the default category; an
                // empty list gives false.
                List<ResolveInfo> activities = packageManager.queryIntentActivities(mapIntent, PackageManager.MATCH_DEFAULT_ONLY);
                return activities.size() > 0;
            }
            return false;
        }
    
        @JavascriptInterface
        public void navigateToLocation(double latitude, double longitude) {
            if (locationEnabled) {
                // Built the same way as in isNavigationAppAvailable, so that method reports
                // whether this intent has an activity to handle it.
                Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                startActivity(mapIntent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only the first creation resolves it; a value already set is kept.
        if (themeId == -1)
            themeId = ActivityIdResolver.resolve(this);

        // Set the title
        setToolbarTitle(R.string.Map35647_activity_title);
        // Everything bound to the WebView below is skipped when the layout has no webViewMap,
        // leaving mapView null.
        mapView = findViewById(R.id.webViewMap);
        if (mapView != null) {
            mapView.getSettings().setJavaScriptEnabled(true);
            // Lets page script open windows without a user gesture.
            mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Added before the loadUrl call below, so the loaded page can reach the bridge.
            mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
            mapView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Marks the load and opens the refresh item's loading view; onPageFinished
                    // collapses it again.
                    pageLoading = true;
                    updateRefreshItem();
                }

                // Each finished load runs the permission flow of refreshCurrentLocation, but with
                // firstFix true, so the outcome is a coarse fix stored without a call into the
                // page.
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Every finished load resets firstFix and repeats the permission check. A
                    // reload from the refresh item therefore also restarts location updates.
                    firstFix = true;
                    pageLoading = false;
                    if (locationEnabled) {
                        // Check the location permissions
                        int fineLocationPermission = ContextCompat.checkSelfPermission(Map35647.this, Manifest.permission.ACCESS_FINE_LOCATION);
                        int coarseLocationPermission = ContextCompat.checkSelfPermission(Map35647.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                        // Same rationale and request flow as refreshCurrentLocation, including
                        // hiding the marker on Cancel or dismissal.
                        if (fineLocationPermission != PackageManager.PERMISSION_GRANTED ||
                            coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
                            final String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION,
                                                           Manifest.permission.ACCESS_COARSE_LOCATION };
                            if (ActivityCompat.shouldShowRequestPermissionRationale(Map35647.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                || ActivityCompat.shouldShowRequestPermissionRationale(Map35647.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                String message = getString(R.string.location_permission_request);

                                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Map35647.this, permissions,
                                                                                  PERMISSIONS_REQUEST_GET_LOCATION);
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Don't leave the location marker hanging in space
                                                        mapView.loadUrl("javascript:hideMyLocation()");
                                                    }
                                                });
                                                break;
                                        }
                                    }
                                };

                                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialogInterface) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mapView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                    }
                                };

                                android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(Map35647.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);

                                // Make the resulting dialog visible.
                                b.create().show();
                            } else {
                                // Let the OS ask the user for the permissions.
                                ActivityCompat.requestPermissions(Map35647.this, permissions, PERMISSIONS_REQUEST_GET_LOCATION);
                            }
                        } else {
                            startLocationUpdates();
                        }
                    }
                    // Closes the loading view opened by onPageStarted; the item stays null until
                    // the options menu is built.
                    if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
                }
            });
            // The map page is read from the app's assets folder.
            mapView.loadUrl("file:///android_asset/Map35647/map.html");
        }

        // The banner goes into contentAdLayout; onDelayedAdLoad repeats this load.
        LinearLayout adContentRegion = findViewById(R.id.contentAdLayout);
        AdBannerLoader.load(this, adContentRegion);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Close any open info window on the map
        if (mapView != null) {
          // Asks the page to close its open info window when the activity is told of a
          // configuration change.
          runOnUiThread(new Runnable() {
              @Override
              public void run() {
                mapView.loadUrl("javascript:closeActiveInfoWindow()");
              }
          });
        }
    }

    /**
     * Provider state changes are not acted on; updates start only from page loads, refresh
     * requests and permission grants.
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
     * The expanded action view of the refresh item serves as the loading indicator; onPageFinished
     * collapses it.
     */
    protected final void updateRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_options_menu, menu);
        // Find and save the refresh item
        refreshMenuItem = menu.findItem(R.id.refresh);
        // The menu can be built after onPageStarted has run, so the loading view is opened here
        // for a load still in progress.
        if (pageLoading) updateRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean
    onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloading fires onPageStarted and onPageFinished again, so a refresh also
                // restarts the coarse location pass.
                mapView.reload();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Updates removed here are not restarted by onResume; the next page load or
     * refreshCurrentLocation call registers again.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // Calls WebView.onPause by name through reflection; any lookup or call failure is ignored.
        invokeWebViewMethod("onPause");
        // Stop listening for location changes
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
        // Resumes the WebView through the same reflective call used in onPause.
        invokeWebViewMethod("onResume");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
      super.onDelayedAdLoad();
      // Loads the banner again into the region used in onCreate.
      LinearLayout adContentRegion = findViewById(R.id.contentAdLayout);
      AdBannerLoader.load(this, adContentRegion);
    }

    // Calls a no-argument WebView method by name, ignoring any failure
    private void invokeWebViewMethod(String methodName)
    {
        if (mapView != null) {
            try {
                // getMethod finds only public methods, declared or inherited; with no parameter
                // types it matches the no-argument form.
                Method m = WebView.class.getMethod(methodName);
                if (m != null)
                    m.invoke(mapView);
            }
            catch (NoSuchMethodException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Removes every registration of this listener; skipped before startLocationUpdates has set
     * locationManager.
     */
    private void stopLocationUpdates() {
        // Stop listening for location changes
        if (locationEnabled && locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    // Used by the permission code
    private static final int PERMISSIONS_REQUEST_GET_LOCATION = 1;
    static String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes go to the superclass, which handles its own requests.
        if (requestCode != PERMISSIONS_REQUEST_GET_LOCATION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array counts as a refusal, as hasAll starts false and the loop never
        // runs. For {GRANTED, DENIED} the loop sets true, then false, and stops.
        boolean hasAll = grantResults.length > 0;
        for (int result : grantResults) {
            hasAll = (result == PackageManager.PERMISSION_GRANTED);
            if (!hasAll) break;
        }
        // Starts updates with whatever firstFix holds: true after a page load, false after a
        // refresh request.
        if (hasAll) {
            startLocationUpdates();
        } else {
          // A refusal hides the location marker in the page.
          runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  mapView.loadUrl("javascript:hideMyLocation()");
              }
          });
        }
    }

    /**
     * Registers this activity for updates from the best enabled provider at the accuracy chosen by
     * firstFix.
     */
    final void startLocationUpdates() {
        if (locationEnabled) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                Criteria criteria = new Criteria();
                // Coarse for the silent pass after a page load, fine when the page asked for a
                // refresh.
                if (firstFix) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                // With enabledOnly true, only providers currently switched on count; null means
                // none was found, and then nothing is registered and the page gets no call back.
                String provider = locationManager.getBestProvider(criteria, true);
                if (provider != null) {
                    // 0 milliseconds, 0 meters: get any updates
                    locationManager.requestLocationUpdates(provider, 0, 0, this);
                    // Read after registering so that the getters have a value before the first
                    // callback. It is taken only when no fix is held, as it can be null or old.
                    if (currentLocation == null) {
                        currentLocation = locationManager.getLastKnownLocation(provider);
                    }
                }
            }
        }
    }

    /**
     * Delivered on the UI thread's looper, as every requestLocationUpdates call here runs on the
     * UI thread.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;

        if (locationEnabled) {
            // onPageFinished sets firstFix to true and refreshCurrentLocation sets it to
            // false. After a page load, the first fix is stored without any call into the page.
            // Refreshes requested from script take the else branch, which always ends with a
            // refreshCurrentLocationMarker call.
            if (firstFix) {
                // The first update is enough on this pass
                currentLocation = location;
                // Removing updates after the first fix gives one callback per pass; the fine pass
                // starts later through refreshCurrentLocation.
                stopLocationUpdates();
                firstFix = false;
            } else {
                // Only give up the current location for a better one; currently only accuracy is compared.

                if (mapView != null) {

                  // Whichever branch runs, updates are removed afterwards, so each refresh request
                  // yields one marker call while mapView exists.
                  if (currentLocation == null) {
                    // First reading: take it
                    currentLocation = location;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    });
                  } else {
                    // Accuracy is a radius in meters, smaller being better. It is compared only
                    // when both readings report one; otherwise the new reading replaces the old.
                    if (location.hasAccuracy() && currentLocation.hasAccuracy()) {
                      // The difference is truncated toward zero before the test, so only a gain of
                      // at least one meter counts: 8.0 against 10.0 gives -2 and replaces, while
                      // 9.5 against 10.0 gives -0.5, which truncates to 0 and keeps the old fix.
                      boolean replaceWithNewLocation = ((int) (location.getAccuracy() - currentLocation.getAccuracy()) < 0 );
                      if (replaceWithNewLocation) {
                        // The new reading is more accurate
                        currentLocation = location;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                      } else {
                        // False is passed when the old fix is kept; true whenever currentLocation
                        // was replaced.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              mapView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                            }
                        });
                      }
                    } else {
                      // Just accept the new one
                      currentLocation = location;

                      runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                          }
                      });
                    }
                  }

                  // Shut off further updates
                  stopLocationUpdates();
                }
            }
        }
    }
}
