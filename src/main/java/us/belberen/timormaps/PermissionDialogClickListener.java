/*
 * Handles the buttons of the location permission rationale dialog that MapPageClient and the
 * page's refreshCurrentLocation show. Cancel hides the page's location marker, and OK sends the
 * system request, whose answer reaches Map35646.onRequestPermissionsResult.
 */
package us.belberen.timormaps;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

final class PermissionDialogClickListener implements DialogInterface.OnClickListener {
    final Map35646 activity;

    PermissionDialogClickListener(Map35646 act) {
        this.activity = act;
    }

    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Declining hides the page's location marker.
            case DialogInterface.BUTTON_NEGATIVE:
                this.activity.runOnUiThread(new Runnable() {
                    public final void run() {
                        PermissionDialogClickListener.this.activity.webView.loadUrl("javascript:hideMyLocation()");
                    }
                });
                return;
            // Only accepting brings up the system permission prompt.
            case DialogInterface.BUTTON_POSITIVE:
                // Request code 1 is what onRequestPermissionsResult checks for.
                ActivityCompat.requestPermissions(this.activity, Map35646.locationPermissions, 1);
                return;
            // The dialogs set no neutral button, so any other value falls through with no action.
            default:
                return;
        }
    }
}
