// Stand-in for com.google.android.gms.drive.DriveFolder (legacy Google Drive Android API).
package com.google.android.gms.drive;

public interface DriveFolder extends DriveResource {
    String MIME_TYPE = "application/vnd.google-apps.folder";
}
