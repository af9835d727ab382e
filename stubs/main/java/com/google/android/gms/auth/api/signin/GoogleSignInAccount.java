// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Play services
// sign-in): the stored account's email and granted scopes. Stand-in accounts never expire.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String email;
    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(String email, Set<Scope> grantedScopes) {
        this.email = email;
        this.grantedScopes = grantedScopes;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }

    public boolean isExpired() {
        return false;
    }

    // A copy, which the caller may change.
    public Set<Scope> getGrantedScopes() {
        return new HashSet<>(grantedScopes);
    }
}
