// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (Google Play services), the members that
// google-api-client-android's GoogleAccountCredential calls. A token is "token-" + the account email,
// handed out only for the signed-in account (see GoogleSignIn) and scopes it was granted, so a local
// Drive stand-in server can check it.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.IOException;
import java.util.Set;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    // scope is "oauth2:" followed by scope URIs separated by spaces.
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getAccount().name.equals(accountName)) {
            throw new GoogleAuthException("BadUsername");
        }
        Set<Scope> granted = account.getGrantedScopes();
        for (String uri : scope.replaceFirst("^oauth2:", "").trim().split("\\s+")) {
            if (!granted.contains(new Scope(uri))) {
                throw new UserRecoverableAuthException("NeedPermission", null);
            }
        }
        return "token-" + accountName;
    }

    // Tokens are derived from the account, so there is nothing cached to clear.
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }
}
