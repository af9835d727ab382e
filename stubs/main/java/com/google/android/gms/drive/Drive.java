// Stand-in for com.google.android.gms.drive.Drive (legacy Google Drive Android API), written from its
// callers: the drive.file scope and the resource client over the stand-in store (DriveStore).
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    private Drive() {
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        return new DriveResourceClient(context.getApplicationContext(), account.getAccount().name);
    }
}
