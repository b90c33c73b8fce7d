// Stand-in for the ad SDK's entry point, which is not served here: it starts no SDK and makes no
// network call.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
