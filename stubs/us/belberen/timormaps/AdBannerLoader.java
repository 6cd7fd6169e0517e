/*
 * Stand-in for the ad network's banner loader, which is not rebuilt here. It shows no ad: the ad
 * area stays empty and takes no height, so the map page keeps the room.
 */
package us.belberen.timormaps;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdBannerLoader {
    static void load(Activity activity, LinearLayout adLayout) {
    }
}
