// Stand-in for the ad SDK's MobileAds (play-services-ads is not served): initialising serves no
// ads and reports completion at once.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static boolean sInitialized = false;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        sInitialized = true;
        listener.onInitializationComplete(new InitializationStatus());
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
