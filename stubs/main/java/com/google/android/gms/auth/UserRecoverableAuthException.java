// Stand-in for com.google.android.gms.auth.UserRecoverableAuthException (Google Play services): an
// auth failure the user could fix through the intent (none in the stand-in).
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public final Intent getIntent() {
        return intent;
    }
}
