// Stand-in for the ad service: it lets the screens run and shows no ads.
package com.almedor.raydiamond_tetema;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into the layout; the stand-in leaves it empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the loaded banners; the stand-in has none. */
    public static void refresh() {
    }
}
