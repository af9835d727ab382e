// Stand-in for com.google.android.vending.licensing.Policy (Google Play Licensing library): decides
// from the licence server's answers whether the app may run. Answer codes as the callers use them.
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 256;
    int NOT_LICENSED = 8119;
    int RETRY = 2584;

    void processServerResponse(int response, ResponseData rawData);

    boolean allowAccess();
}
