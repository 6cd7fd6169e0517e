/*
 * Shows a map page from the app's assets in a WebView and gives it the device location through a
 * JavaScript bridge named "andromomap". When the page finishes loading, MapPageClient asks for the
 * location permissions or starts updates, and onRequestPermissionsResult then either starts
 * updates or tells the page to hide its location marker. The first fix after each page load is
 * coarse and only stored. Later requests, started by the page through refreshCurrentLocation, use
 * fine accuracy, keep the more accurate fix and call refreshCurrentLocationMarker on the page.
 * Whenever onLocationChanged stores a fix it removes the listener, so each start yields one fix,
 * which the page reads back through getLatitude and getLongitude.
 */
package us.belberen.timormaps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The activity is itself the LocationListener passed to requestLocationUpdates and removeUpdates,
 * so removing by this drops only its own registration.
 */
public class Map35646 extends AndromoActivity implements LocationListener {
    int themeId = -1;
    /**
     * Every permission request in these files sends this array with request code 1, the only code
     * onRequestPermissionsResult handles itself.
     */
    static String[] locationPermissions = new String[]{
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private int index = -1;
    WebView webView = null;
    private Location lastLocation = null;
    private LocationManager locationManager = null;
    /**
     * Every location path, including each bridge method, checks this first; when it is false, the
     * bridge getters return 0.0 or false.
     */
    boolean locationAllowed = true;
    /**
     * Set true by MapPageClient on each finished page load and false by refreshCurrentLocation or
     * after the first stored fix; it picks coarse or fine accuracy and decides whether a fix
     * updates the page marker.
     */
    boolean firstFix = true;
    /**
     * Set by MapPageClient so that a menu built after loading began can still show the refresh
     * spinner.
     */
    boolean pageLoading = false;
    MenuItem refreshMenuItem;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map35646_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks a theme id that has not been resolved yet.
        if (this.themeId == -1) {
            this.themeId = ActivityIdResolver.resolve(this);
        }
        setToolbarTitle(R.string.Map35646_activity_title);
        this.webView = findViewById(R.id.webViewMap);
        if (this.webView != null) {
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // The name becomes the JavaScript global through which the page calls the
            // JavaScriptInterface methods below.
            this.webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
            this.webView.setWebViewClient(new MapPageClient(this));
            // Loading fires MapPageClient's onPageStarted and onPageFinished, and the second of
            // these starts the permission and location flow.
            this.webView.loadUrl("file:///android_asset/Map35646/map.html");
        }
        AdBannerLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.webView != null) {
            runOnUiThread(new Runnable() {
                public final void run() {
                    // After a configuration change such as rotation, the page is told to close any
                    // open info window.
                    Map35646.this.webView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    /**
     * Called from onPageStarted and from menu creation; it does nothing until the menu has been
     * inflated.
     */
    protected final void showRefreshing() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // The page may already be loading when the menu is built, and onPageStarted could not show
        // the spinner then.
        if (this.pageLoading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // A reload runs onPageStarted and onPageFinished again, so firstFix is reset and
                // location is requested once more.
                this.webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // onResume does not restart updates; location returns only on the next page load or on a
        // request from the page.
        stopLocationUpdates();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    // Calls a no-argument WebView method by name, ignoring failures.
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                // getMethod finds only public methods, and any exception thrown inside the WebView
                // method arrives wrapped in InvocationTargetException and is dropped as well.
                Method m = WebView.class.getMethod(methodName);
                if (m != null) {
                    m.invoke(this.webView);
                }
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    void stopLocationUpdates() {
        // locationManager stays null until startLocationUpdates has run, so before that there is
        // nothing to remove.
        if (this.locationAllowed && this.locationManager != null) {
            this.locationManager.removeUpdates(this);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // Becomes true only when the array is non-empty and every entry is granted: [GRANTED,
            // DENIED] breaks at i = 1 and leaves it false, and an empty array, from an interrupted
            // request, leaves it false too.
            boolean allGranted = false;
            if (grantResults.length > 0) {
                int length = grantResults.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        allGranted = true;
                        break;
                    } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        break;
                    } else {
                        i++;
                    }
                }
            }
            if (allGranted) {
                startLocationUpdates();
                return;
            }
            // Any denied or interrupted request hides the page's location marker.
            runOnUiThread(new Runnable() {
                public final void run() {
                    Map35646.this.webView.loadUrl("javascript:hideMyLocation()");
                }
            });
        }
    }

    final void startLocationUpdates() {
        String bestProvider = null;
        if (this.locationAllowed) {
            this.locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if (this.locationManager != null) {
                Criteria criteria = new Criteria();
                // A page load gets a quick coarse fix, while a request from the page asks for a
                // fine one.
                if (this.firstFix) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                // With enabledOnly true this returns null when no matching provider is enabled;
                // then no updates are requested and the page gets no callback.
                bestProvider = this.locationManager.getBestProvider(criteria, true);
                if (bestProvider != null) {
                    // A minimum time of 0 and distance of 0 ask for every update;
                    // onLocationChanged removes the listener once it stores a fix.
                    this.locationManager.requestLocationUpdates(bestProvider, 0, 0.0f, this);
                    // Seeds lastLocation, which may stay null, only when no fix is held: a
                    // missing or old cached fix must not replace the one held.
                    if (this.lastLocation == null) {
                        this.lastLocation = this.locationManager.getLastKnownLocation(bestProvider);
                    }
                }
            }
        }
    }

    public void onLocationChanged(Location location) {
        if (this.locationAllowed && location != null) {
            // The first fix after a page load is stored without calling the page, which reads it
            // later through the bridge.
            if (this.firstFix) {
                this.lastLocation = location;
                stopLocationUpdates();
                this.firstFix = false;
            } else if (this.webView != null) {
                if (this.lastLocation == null) {
                    this.lastLocation = location;
                    runOnUiThread(new Runnable() {
                        public final void run() {
                            Map35646.this.webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    });
                } else if (location.hasAccuracy() && this.lastLocation.hasAccuracy()) {
                    // The difference is truncated toward zero before the test: new 10.0 against
                    // old 20.0 gives -10 and replaces the fix, while new 12.4 against old 12.9
                    // gives -0.5, which truncates to 0, so the old fix stays and the page is told
                    // false.
                    if (((int)(location.getAccuracy() - this.lastLocation.getAccuracy())) < 0) {
                        this.lastLocation = location;
                        runOnUiThread(new Runnable() {
                            public final void run() {
                                Map35646.this.webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public final void run() {
                                Map35646.this.webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                            }
                        });
                    }
                } else {
                    this.lastLocation = location;
                    runOnUiThread(new Runnable() {
                        public final void run() {
                            Map35646.this.webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    });
                }
                // This stop makes each request from the page deliver at most one fix.
                stopLocationUpdates();
            }
        }
    }

    /**
     * Provider events are ignored; a disabled provider simply delivers no fixes.
     */
    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * WebView calls these methods from the page's JavaScript on a thread other than the UI thread,
     * so the reads of lastLocation here happen off that thread.
     */
    public class JavaScriptInterface {
        @JavascriptInterface
        public double getLatitude() {
            if (Map35646.this.locationAllowed && Map35646.this.lastLocation != null) {
                return Map35646.this.lastLocation.getLatitude();
            }
            // 0.0 is returned when no fix is held, and it is also a real coordinate, so the page
            // needs isLocationAvailable to tell the two apart.
            return 0.0d;
        }

        @JavascriptInterface
        public double getLongitude() {
            if (Map35646.this.locationAllowed && Map35646.this.lastLocation != null) {
                return Map35646.this.lastLocation.getLongitude();
            }
            return 0.0d;
        }

        @JavascriptInterface
        public void refreshCurrentLocation() {
            // The request is handed to the UI thread, which owns firstFix, lastLocation and
            // locationManager and so receives the fixes too.
            if (Thread.currentThread() != Map35646.this.getMainLooper().getThread()) {
                runOnUiThread(new Runnable() {
                    public final void run() {
                        refreshCurrentLocation();
                    }
                });
                return;
            }
            if (Map35646.this.locationAllowed) {
                // Clearing firstFix selects fine accuracy and sends the coming fix through the
                // marker-refresh path in onLocationChanged.
                Map35646.this.firstFix = false;
                // Request location permission, explaining why first if the system suggests it.
                if (Map35646.this.locationAllowed) {
                    if (ContextCompat.checkSelfPermission(Map35646.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Map35646.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(Map35646.this, android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Map35646.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            String dialogMessage = Map35646.this.getString(R.string.location_permission_request);
                            DialogInterface.OnClickListener dialogClickListener = new PermissionDialogClickListener(Map35646.this);
                            DialogInterface.OnCancelListener cancelListener = new PermissionDialogCancelListener(Map35646.this);
                            AlertDialog.Builder builder = new AlertDialog.Builder(Map35646.this);
                            builder.setMessage(dialogMessage).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener).create().show();
                            return;
                        }
                        // The answer arrives in onRequestPermissionsResult under request code 1.
                        ActivityCompat.requestPermissions(Map35646.this, Map35646.locationPermissions, 1);
                        return;
                    }
                    // Updates start directly only when both permissions are already granted.
                    Map35646.this.startLocationUpdates();
                }
            }
        }

        @JavascriptInterface
        public void stopLocationRequest() {
            if (Map35646.this.locationAllowed) {
                Map35646.this.stopLocationUpdates();
            }
        }

        @JavascriptInterface
        public boolean isLocationAvailable() {
            return Map35646.this.locationAllowed && Map35646.this.lastLocation != null;
        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(double dlat, double dlon) {
            if (Map35646.this.locationAllowed) {
                // Counts the activities that accept a navigation URI such as
                // "google.navigation:q=1.5,2.5"; a count above zero returns true.
                return Map35646.this.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + dlat + "," + dlon)), PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
            } else {
                return false;
            }
        }

        @JavascriptInterface
        public void navigateToLocation(double dlat, double dlon) {
            if (Map35646.this.locationAllowed) {
                // Builds the same URI that isNavigationAppAvailable queries.
                Map35646.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + dlat + "," + dlon)));
            }
        }
    }
}
