// Stand-in for com.google.android.gms.common.api.Status (Google Play services): the outcome of a
// call; codes of 0 or less are successes.
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }
}
