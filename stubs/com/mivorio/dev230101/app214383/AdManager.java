// Stand-in for the app's ad service, which is not rebuilt: its banner is a plain empty view of a
// banner's height, and no ad is shown.
package com.mivorio.dev230101.app214383;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class AdManager {
    
    /**
     * The ad service would put a banner into adLayout; the stand-in puts a blank 50dp banner there,
     * in place of the one a former call placed.
     */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                activity.getResources().getDisplayMetrics()));
        View banner = new View(activity);
        adLayout.removeAllViews();
        adLayout.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }
    
    /**
     * The ad service would refresh its ads when a screen comes back; there are none.
     */
    public static void onActivityRestart() {
    }
    
}
