/*
 * Hides the page's location marker when the permission rationale dialog is dismissed without
 * pressing a button, the same outcome as its Cancel button.
 */
package us.belberen.timormaps;

import android.content.DialogInterface;

final class PermissionDialogCancelListener implements DialogInterface.OnCancelListener {
    final Map35646 activity;

    PermissionDialogCancelListener(Map35646 act) {
        this.activity = act;
    }

    public final void onCancel(DialogInterface dialog) {
        this.activity.runOnUiThread(new Runnable() {
            public final void run() {
                PermissionDialogCancelListener.this.activity.webView.loadUrl("javascript:hideMyLocation()");
            }
        });
    }
}
