/*
 * Runs each test once for each map screen, each time against a fresh instance started under
 * Robolectric. startScreen fills the shared fields before every test: the activity, its WebView
 * shadow, the JavaScript bridge, the first page URL and the shadowed LocationManager. Helpers
 * replay the page engine's load callbacks, grant permissions, rate providers, feed fixes and call
 * bridge methods by reflection. Tests then read the outcome through the last loaded URL, the
 * registered update listeners, started intents and dialogs.
 */
package us.belberen.timormaps;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 2 to 11 and the rules under them, on each of the four map screens as Android starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * Fine first, because the request is asserted to ask for exactly these two in this order.
     */
    private static final String[] PERMISSIONS = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
    /**
     * These are the same values as PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED, and
     * they build the result arrays given to onRequestPermissionsResult.
     */
    private static final int GRANTED = 0;
    private static final int DENIED = -1;

    /**
     * The {0} pattern names each run after its screen, so a failure shows which map it hit.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Map35646"}, {"Map35647"}, {"Map35648"}, {"Map35649"}});
    }

    private final String name;
    /**
     * Set anew by startScreen before every test; no test may rely on state left by another.
     */
    private Class<? extends AndromoActivity> screen;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity activity;
    private WebView webView;
    private ShadowWebView page;
    /**
     * The object the page reaches as andromomap; call invokes its methods by name.
     */
    private Object bridge;
    /**
     * The URL of the screen's first load. Tests use it to replay load callbacks and to reset the
     * last loaded URL between assertions.
     */
    private String pageUrl;
    private LocationManager locationManager;

    public MapScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void startScreen() throws Exception {
        // The screen class comes from its simple name in this package, so a map renamed without
        // updating screens() fails here.
        screen = Class.forName("us.belberen.timormaps." + name).asSubclass(AndromoActivity.class);
        controller = Robolectric.buildActivity(screen).setup();
        // Runs work posted to the main looper during setup before the fields below are read.
        idle();
        activity = controller.get();
        webView = activity.findViewById(R.id.webViewMap);
        page = shadowOf(webView);
        bridge = page.getJavascriptInterface("andromomap");
        // Read at once, so it holds the screen's own page before any test loads something else.
        pageUrl = page.getLastLoadedUrl();
        locationManager = activity.getSystemService(LocationManager.class);
    }

    @Test
    public void opensItsPageWithTitleAndBridge() {
        // Looks up "<name>_activity_title" and expects that exact text in the action bar.
        int title = activity.getResources().getIdentifier(name + "_activity_title", "string", activity.getPackageName());
        assertEquals(activity.getString(title), activity.getSupportActionBar().getTitle());
        assertEquals("file:///android_asset/" + name + "/map.html", page.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
    }

    @Test
    public void refreshItemIsBusyWhileThePageLoadsAndReloadsIt() throws Exception {
        WebViewClient client = page.getWebViewClient();
        MenuItem refresh = refreshItem(activity);
        // onPageStarted alone must expand the refresh item's action view, its busy state;
        // onPageFinished collapses it again.
        client.onPageStarted(webView, pageUrl, null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, pageUrl);
        assertFalse(refresh.isActionViewExpanded());
        // Selecting the item once it is ready reloads the WebView exactly once.
        activity.onOptionsItemSelected(refresh);
        assertEquals(1, page.getReloadInvocations());
    }

    @Test
    public void refreshItemMadeWhileThePageLoadsIsBusy() throws Exception {
        // Only create() runs before the page starts loading. The refresh item is read after the
        // later lifecycle steps and must still come out busy.
        ActivityController<? extends AndromoActivity> later = Robolectric.buildActivity(screen).create();
        WebView view = later.get().findViewById(R.id.webViewMap);
        shadowOf(view).getWebViewClient().onPageStarted(view, pageUrl, null);
        later.start().postCreate(null).resume().visible();
        idle();
        assertTrue(refreshItem(later.get()).isActionViewExpanded());
    }

    @Test
    public void pageLoadStartsUpdatesWhenBothPermissionsAreHeld() {
        grant();
        loadPage();
        // With both permissions held, a finished load registers the activity for updates.
        assertTrue(listening());
    }

    @Test
    public void pageLoadWithoutBothPermissionsAsksWithTheRationaleWhenDue() {
        // The same flow must hold whether a page load or the page's own refreshCurrentLocation
        // call starts it.
        assertPermissionFlow(this::loadPage);
    }

    @Test
    public void pageRequestWithoutBothPermissionsAsksWithTheRationaleWhenDue() {
        assertPermissionFlow(() -> call("refreshCurrentLocation"));
    }

    @Test
    public void permissionResultStartsUpdatesWhenAllAreGrantedAndElseHidesTheMarker() {
        grant();
        // A result under request code 2 leaves the page untouched, even though both permissions
        // are now held.
        activity.onRequestPermissionsResult(2, PERMISSIONS, new int[]{DENIED, DENIED});
        assertEquals(pageUrl, page.getLastLoadedUrl());
        // Both cases are tried: one denial, and an empty result array. Each counts as not all
        // granted, so the page is told to hide its marker. Reloading pageUrl first makes each
        // check see a fresh hideMyLocation call.
        for (int[] results : new int[][]{{GRANTED, DENIED}, {}}) {
            webView.loadUrl(pageUrl);
            activity.onRequestPermissionsResult(1, PERMISSIONS, results);
            assertEquals("javascript:hideMyLocation()", page.getLastLoadedUrl());
        }
        assertFalse(listening());
        // Only code 1 with every entry granted starts updates.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{GRANTED, GRANTED});
        assertTrue(listening());
    }

    @Test
    public void firstFixAfterALoadIsKeptQuietlyAndStopsUpdates() {
        grant();
        loadPage();
        // The 50 m fix right after a load puts nothing new into the page, yet updates stop.
        deliver(LocationManager.GPS_PROVIDER, 50);
        assertEquals(pageUrl, page.getLastLoadedUrl());
        assertFalse(listening());
    }

    @Test
    public void criteriaAreCoarseAfterALoadAndFineWhenThePageAsks() {
        // With GPS rated coarse and the network fine, coarse criteria pick GPS and fine ones the network.
        rate(LocationManager.GPS_PROVIDER, Criteria.ACCURACY_COARSE);
        rate(LocationManager.NETWORK_PROVIDER, Criteria.ACCURACY_FINE);
        // Both providers are rated before permissions are granted and the page loads, so the
        // criteria alone decide which provider gets the activity as listener.
        grant();
        loadPage();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(activity));
        call("refreshCurrentLocation");
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(activity));
    }

    @Test
    public void pageRequestReportsAFineFixOnceAndStops() {
        grant();
        call("refreshCurrentLocation");
        assertTrue(listening());
        // With no fix held, the 20 m fix is taken, the page is told a new marker is ready, and
        // listening stops.
        deliver(LocationManager.GPS_PROVIDER, 20);
        assertEquals("javascript:refreshCurrentLocationMarker(true)", page.getLastLoadedUrl());
        assertFalse(listening());
    }

    @Test
    public void aFixReplacesTheHeldOneOnlyWhenAtLeastOneMetreBetterOrUncomparable() {
        grant();
        // The held fix is GPS at 10 m, known before the page's request.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 10f));
        call("refreshCurrentLocation");
        // 9.2 m is only 0.8 m better than 10 m, under one metre. The held fix stays and the page
        // gets false, yet updates still stop.
        deliver(LocationManager.GPS_PROVIDER, 9.2f);
        assertEquals("javascript:refreshCurrentLocationMarker(false)", page.getLastLoadedUrl());
        assertFalse(listening());

        call("refreshCurrentLocation");
        // 8.0 m is 2 m better than the held 10 m, so it replaces it and the page gets true.
        deliver(LocationManager.GPS_PROVIDER, 8.0f);
        assertEquals("javascript:refreshCurrentLocationMarker(true)", page.getLastLoadedUrl());

        call("refreshCurrentLocation");
        // -1 leaves the accuracy unset. The held fix then has none, so the later 50 m fix cannot
        // be compared with it and replaces it, though far worse.
        deliver(LocationManager.GPS_PROVIDER, -1);
        // Loading the page URL changes the last loaded URL, so the assertion below can pass only
        // on the report for the 50 m fix.
        webView.loadUrl(pageUrl);
        call("refreshCurrentLocation");
        deliver(LocationManager.GPS_PROVIDER, 50);
        assertEquals("javascript:refreshCurrentLocationMarker(true)", page.getLastLoadedUrl());
    }

    @Test
    public void pageReadsNothingBeforeAFixAndTheFixAfter() {
        // Before any fix, the bridge returns zero coordinates and reports no location.
        assertEquals(0.0, (double) call("getLatitude"), 0);
        assertEquals(0.0, (double) call("getLongitude"), 0);
        assertFalse((boolean) call("isLocationAvailable"));
        grant();
        loadPage();
        deliver(LocationManager.GPS_PROVIDER, 50);
        // The bridge must return the delivered fix's coordinates, to within 1e-9.
        assertEquals(-8.5569, (double) call("getLatitude"), 1e-9);
        assertEquals(125.5603, (double) call("getLongitude"), 1e-9);
        assertTrue((boolean) call("isLocationAvailable"));
    }

    @Test
    public void noEnabledProviderRequestsNothing() {
        // Every provider is disabled, so neither the load nor the page request may register any
        // listener, the activity's or another.
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }
        grant();
        loadPage();
        call("refreshCurrentLocation");
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void navigationIsOfferedOnlyWithAHandlerAndStartsIt() {
        // The bridge is expected to build this google.navigation:q=lat,lng URI from its two
        // doubles. With no handler for it, navigation is reported unavailable.
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=-8.55,125.57"));
        assertFalse((boolean) call("isNavigationAppAvailable", -8.55, 125.57));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.navigation";
        handler.activityInfo.name = "Navigate";
        // A handler registered for that exact intent is what turns the check true.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(navigation, handler);
        assertTrue((boolean) call("isNavigationAppAvailable", -8.55, 125.57));
        call("navigateToLocation", -8.55, 125.57);
        // The started intent must carry the same URI the check resolved.
        assertEquals(navigation.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void stopRequestAndPauseStopUpdatesAndPauseAndResumeReachTheWebView() {
        grant();
        loadPage();
        // The page's stop call removes the activity as listener.
        call("stopLocationRequest");
        assertFalse(listening());
        // Loading again restarts updates, so the check after pause shows that pause itself stops
        // them.
        loadPage();
        controller.pause();
        assertFalse(listening());
        // Pause and resume must also reach the WebView's own onPause and onResume.
        assertTrue(page.wasOnPauseCalled());
        controller.resume();
        assertTrue(page.wasOnResumeCalled());
    }

    @Test
    public void rotationClosesTheOpenInfoWindow() {
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange keeps the same activity only when the screen handles the change
        // itself. assertSame checks it was not recreated, and the page is then told to close its
        // info window.
        controller.configurationChange(landscape);
        idle();
        assertSame(activity, controller.get());
        assertEquals("javascript:closeActiveInfoWindow()", page.getLastLoadedUrl());
    }

    @Test
    public void upIsShownAndReturnsToTheLauncher() {
        // isParentReachable must be true, so the action bar shows Up, and clicking home starts the
        // launcher class.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(MapListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Without both permissions: the system request, or first the rationale dialog when it is due. */
    private void assertPermissionFlow(Runnable ask) {
        // Only the fine permission is granted, so the pair is not fully held and the screen must
        // ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        ask.run();
        // With no rationale due, the request goes straight to the system under code 1 for both
        // permissions, and no updates start.
        ShadowActivity.PermissionsRequest direct = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, direct.requestCode);
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(direct.requestedPermissions));
        assertFalse(listening());

        // Once a rationale is due for the coarse permission, the next attempt shows the rationale
        // dialog instead of a request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION, true);
        ask.run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.location_permission_request), message.getText().toString());
        // Declining tells the page to hide its location marker; idle lets the posted click
        // handling run first.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("javascript:hideMyLocation()", page.getLastLoadedUrl());

        // Resetting the URL makes the next hideMyLocation check count only the cancel.
        webView.loadUrl(pageUrl);
        ask.run();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals("javascript:hideMyLocation()", page.getLastLoadedUrl());

        ask.run();
        // While the dialog is open no new system request exists; accepting it makes one, again
        // under code 1.
        assertSame(direct, shadowOf(activity).getLastRequestedPermission());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotSame(direct, shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    private void idle() {
        // Runs every task queued on the main looper, so posted callbacks finish before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    /** Plays the page engine's load callbacks, which Robolectric's WebView does not make itself. */
    private void loadPage() {
        // Started, then finished, in the engine's order; idle then runs anything the screen posts
        // from them.
        page.getWebViewClient().onPageStarted(webView, pageUrl, null);
        page.getWebViewClient().onPageFinished(webView, pageUrl);
        idle();
    }

    private boolean listening() {
        // Searches the listeners of all providers for the activity itself.
        return shadowOf(locationManager).getLocationUpdateListeners().contains(activity);
    }

    private void rate(String provider, int accuracy) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(accuracy);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // Robolectric matches criteria against these provider properties. The provider is also
        // enabled so it can be picked.
        shadowOf(locationManager).setProviderProperties(provider, new ShadowLocationManager.ProviderProperties(criteria));
        shadowOf(locationManager).setProviderEnabled(provider, true);
    }

    private void deliver(String provider, float accuracy) {
        // The fix goes to the listeners registered for its provider; idle lets the screen's
        // handling finish.
        shadowOf(locationManager).simulateLocation(fix(provider, accuracy));
        idle();
    }

    private Location fix(String provider, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(-8.5569);
        location.setLongitude(125.5603);
        // A negative accuracy leaves accuracy unset, so hasAccuracy() is false for that fix.
        if (accuracy >= 0) {
            location.setAccuracy(accuracy);
        }
        return location;
    }

    /** Calls the bridge as the page does. */
    private Object call(String method, Object... args) {
        try {
            // Takes the first public method with that name and does not tell overloads apart.
            // invoke unboxes Double arguments to double parameters.
            for (Method m : bridge.getClass().getMethods()) {
                if (m.getName().equals(method)) {
                    return m.invoke(bridge, args);
                }
            }
            // A name the bridge lacks fails the test instead of returning null.
            throw new AssertionError("no bridge method " + method);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static MenuItem refreshItem(AndromoActivity activity) throws Exception {
        // getDeclaredField searches only the screen class itself, and get works only if the field
        // is not private.
        return (MenuItem) activity.getClass().getDeclaredField("refreshMenuItem").get(activity);
    }
}
