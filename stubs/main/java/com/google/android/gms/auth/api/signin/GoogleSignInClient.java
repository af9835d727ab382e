// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google Play services
// sign-in), over the account GoogleSignIn stores.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    // Succeeds with the stored account when it holds every requested scope; fails otherwise.
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null && account.getGrantedScopes().containsAll(options.scopes)) {
            return Tasks.forResult(account);
        }
        return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_REQUIRED)));
    }

    public Intent getSignInIntent() {
        return GoogleSignIn.signInIntent(options.scopes);
    }

    public Task<Void> signOut() {
        GoogleSignIn.signOut(activity);
        return Tasks.forResult(null);
    }
}
