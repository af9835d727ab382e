// Stand-in for com.google.android.vending.licensing.LicenseCheckerCallback (Google Play Licensing
// library).
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
