// Stand-in for com.google.android.vending.licensing.APKExpansionPolicy (Google Play Licensing
// library): keeps the last licence answer and the expansion files the server listed with a licensed
// answer. The stand-in server never answers licensed (see LicenseChecker), so no files are listed.
package com.google.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class APKExpansionPolicy implements Policy {
    private final List<String> expansionURLs = new ArrayList<>();
    private final List<String> expansionFileNames = new ArrayList<>();
    private int lastResponse = RETRY;

    public APKExpansionPolicy(Context context, Obfuscator obfuscator) {
    }

    public void resetPolicy() {
        lastResponse = RETRY;
        expansionURLs.clear();
        expansionFileNames.clear();
    }

    @Override
    public void processServerResponse(int response, ResponseData rawData) {
        lastResponse = response;
    }

    @Override
    public boolean allowAccess() {
        return lastResponse == LICENSED;
    }

    public int getExpansionURLCount() {
        return expansionURLs.size();
    }

    public String getExpansionURL(int index) {
        return index < expansionURLs.size() ? expansionURLs.get(index) : null;
    }

    public String getExpansionFileName(int index) {
        return index < expansionFileNames.size() ? expansionFileNames.get(index) : null;
    }
}
