// Stand-in for com.google.android.gms.drive.DriveResource (legacy Google Drive Android API).
package com.google.android.gms.drive;

public interface DriveResource {
    DriveId getDriveId();
}
