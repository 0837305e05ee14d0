/* Stand-in for the StartApp SDK: no ad is ever shown. */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {
    public static void showAd(Context context) {
    }
}
