// Stand-in for Google Mobile Ads (cannot be had here): a banner view that never gets an ad, so it
// stays an empty view.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Measures to the banner's height, as a banner does; 0 before a size is set. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = adSize == null ? 0 : Math.round(adSize.height * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), height);
    }

    /** Every request goes unfilled; with no listener to tell, it is only logged. */
    public void loadAd(AdRequest request) {
        Log.d("AdView", "no fill for " + adUnitId);
    }

    /** Nothing was loaded, so there is nothing to release. */
    public void destroy() {
    }
}
