// Stand-in for the mobile ads SDK, which no registry here serves. There is no ad server: banners
// report no fill and no interstitial is ever loaded.
package com.google.android.gms.ads;

/** Banner events: a() closed, b() left the application, c() opened, d() loaded. */
public abstract class AdListener {

    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
