// Stand-in for the mobile ads SDK, which no registry here serves. There is no ad server: banners
// report no fill and no interstitial is ever loaded.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /** Builds the request. */
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
