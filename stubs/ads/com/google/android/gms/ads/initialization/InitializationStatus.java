// Stand-in for Google Mobile Ads (cannot be had here): the status initialization reports.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
