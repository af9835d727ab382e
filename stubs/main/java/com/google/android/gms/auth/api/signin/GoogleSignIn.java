// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google Play services sign-in),
// written from its callers. It keeps the signed-in account itself, in the app's SharedPreferences
// file "gms_signin_standin": the account email and the granted scopes.
//
// Convention for whoever answers the sign-in screen (a test or the start): the sign-in intent is
// ACTION_SIGN_IN with the requested scope URIs in the String[] extra "scopes"; the result Intent
// signs in when it carries the String extra "account" (the email), and the scopes in its "scopes"
// extra are granted, so answering with the sign-in intent plus "account" grants what was asked.
// A permission request (requestPermissions) is answered through the activity's result for its
// request code: RESULT_OK grants the requested scopes to the stored account, anything else does not.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_SCOPES = "scopes";

    private static final String PREFS = "gms_signin_standin";
    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        appContext = activity.getApplicationContext();
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        appContext = context.getApplicationContext();
        SharedPreferences prefs = prefs(context);
        String email = prefs.getString("email", null);
        if (email == null) {
            return null;
        }
        Set<Scope> scopes = new HashSet<>();
        for (String uri : prefs.getStringSet("scopes", new HashSet<String>())) {
            scopes.add(new Scope(uri));
        }
        return new GoogleSignInAccount(email, scopes);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    // The result of a sign-in intent: signs in the account it names (see the top comment).
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = (data != null) ? data.getStringExtra(EXTRA_ACCOUNT) : null;
        if (email == null || appContext == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        }
        String[] scopes = data.getStringArrayExtra(EXTRA_SCOPES);
        prefs(appContext).edit()
                .putString("email", email)
                .putStringSet("scopes", new HashSet<>(Arrays.asList(scopes != null ? scopes : new String[0])))
                .apply();
        return Tasks.forResult(getLastSignedInAccount(appContext));
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        appContext = activity.getApplicationContext();
        PermissionFragment fragment = new PermissionFragment();
        Bundle args = new Bundle();
        args.putStringArray(EXTRA_SCOPES, scopeUris(Arrays.asList(scopes)));
        fragment.setArguments(args);
        activity.getFragmentManager().beginTransaction().add(fragment, "gms_signin_permissions").commitAllowingStateLoss();
        activity.getFragmentManager().executePendingTransactions();
        Intent intent = signInIntent(Arrays.asList(scopes)).putExtra(EXTRA_ACCOUNT, account.getAccount().name);
        fragment.startActivityForResult(intent, requestCode);
    }

    static Intent signInIntent(Collection<Scope> scopes) {
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_SCOPES, scopeUris(scopes));
    }

    static void signOut(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static String[] scopeUris(Collection<Scope> scopes) {
        String[] uris = new String[scopes.size()];
        int i = 0;
        for (Scope scope : scopes) {
            uris[i++] = scope.getScopeUri();
        }
        return uris;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Receives the permission screen's result: RESULT_OK grants the scopes to the stored account.
    // The result then goes on to the activity, which asked for it under its request code.
    public static final class PermissionFragment extends Fragment {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Activity activity = getActivity();
            SharedPreferences prefs = prefs(activity);
            if (resultCode == Activity.RESULT_OK && prefs.getString("email", null) != null) {
                Set<String> granted = new HashSet<>(prefs.getStringSet("scopes", new HashSet<String>()));
                granted.addAll(Arrays.asList(getArguments().getStringArray(EXTRA_SCOPES)));
                prefs.edit().putStringSet("scopes", granted).apply();
            }
            activity.getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, requestCode, resultCode, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
