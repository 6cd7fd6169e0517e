/*
 * Drives the location flow from the map page's load events, for the first load and for every
 * reload. A load start marks the activity as loading and shows the refresh spinner. A finished
 * load resets firstFix, so the next fix is coarse and only stored, and clears the loading flag. It
 * then asks for location permissions, first through the rationale dialog when the system suggests
 * one, or starts updates directly when both are already granted. Finally it collapses the spinner.
 */
package us.belberen.timormaps;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class MapPageClient extends WebViewClient {
    /**
     * The activity whose shared fields this client reads and writes.
     */
    final Map35646 activity;

    MapPageClient(Map35646 act) {
        this.activity = act;
    }

    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.activity.pageLoading = true;
        this.activity.showRefreshing();
    }

    public final void onPageFinished(WebView view, String url) {
        this.activity.firstFix = true;
        this.activity.pageLoading = false;
        // Request location permission, explaining why first if the system suggests it.
        if (this.activity.locationAllowed) {
            // Both permissions must be granted; if either one is missing, a request is made.
            if (ContextCompat.checkSelfPermission(this.activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this.activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this.activity, android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(this.activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    DialogInterface.OnClickListener dialogClickListener = new PermissionDialogClickListener(this.activity);
                    DialogInterface.OnCancelListener cancelListener = new PermissionDialogCancelListener(this.activity);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                    builder.setMessage(this.activity.getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener).create().show();
                } else {
                    // The answer reaches Map35646.onRequestPermissionsResult under request code 1.
                    ActivityCompat.requestPermissions(this.activity, Map35646.locationPermissions, 1);
                }
            } else {
                this.activity.startLocationUpdates();
            }
        }
        // The menu may not have been inflated yet, in which case there is no spinner to collapse.
        if (this.activity.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.activity.refreshMenuItem);
        }
    }
}
