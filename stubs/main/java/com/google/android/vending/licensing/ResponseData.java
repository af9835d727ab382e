// Stand-in for com.google.android.vending.licensing.ResponseData (Google Play Licensing library):
// what the licence server said about this app.
package com.google.android.vending.licensing;

public class ResponseData {
    public int responseCode;
    public String packageName;
    public int versionCode;
    public long timestamp;
}
