// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi (Google Play services
// sign-in), reached through Auth.GoogleSignInApi.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public interface GoogleSignInApi {
    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
