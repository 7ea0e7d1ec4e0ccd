// Stand-in for the Google Mobile Ads SDK: the AdMob adapter class, used only as the key of network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
