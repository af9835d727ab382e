// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes (Google Play services
// sign-in): the status codes the stand-in reports.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInStatusCodes() {
    }

    /**
     * Only two codes get a name here; Play services names more of them.
     */
    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SIGN_IN_REQUIRED:
                return "SIGN_IN_REQUIRED";
            case SIGN_IN_CANCELLED:
                return "Sign in action cancelled";
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
