// Stand-in for the mobile ads SDK, which no registry here serves. There is no ad server: banners
// report no fill and no interstitial is ever loaded.
package com.google.android.gms.ads;

/**
 * Sizes here carry no width or height.
 */
public class AdSize {

    /** The banner size that AdActivity asks for. */
    public static final AdSize SMART_BANNER = new AdSize();
}
