// Stand-in for the app's ad service, which is not rebuilt: it places no banner and shows no ad.
package com.mivorio.dev230101.app214383;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
    
    /**
     * The ad service would put a banner into adLayout; the layout stays empty.
     */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }
    
    /**
     * The ad service would refresh its ads when a screen comes back; there are none.
     */
    public static void onActivityRestart() {
    }
    
}
