// Stand-in for com.google.android.vending.licensing.LicenseChecker (Google Play Licensing library).
// The stand-in licence server always refuses: every check hands the policy a NOT_LICENSED answer and
// then calls dontAllow(Policy.NOT_LICENSED), on the main thread after the call returns, as the real
// server's answer arrives asynchronously. No key is checked and nothing lets a check pass.
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Context context;
    private final Policy policy;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ResponseData data = new ResponseData();
                data.responseCode = Policy.NOT_LICENSED;
                data.packageName = context.getPackageName();
                try {
                    data.versionCode = context.getPackageManager().getPackageInfo(data.packageName, 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    data.versionCode = 0;
                }
                data.timestamp = System.currentTimeMillis();
                policy.processServerResponse(Policy.NOT_LICENSED, data);
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    // Drops answers not yet delivered.
    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
