// Stand-in for com.google.android.gms.drive.DriveFile (legacy Google Drive Android API).
package com.google.android.gms.drive;

public interface DriveFile extends DriveResource {
    int MODE_READ_ONLY = 268435456;
}
