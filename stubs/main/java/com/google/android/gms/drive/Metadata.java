// Stand-in for com.google.android.gms.drive.Metadata (legacy Google Drive Android API): a resource's
// metadata as the stand-in store keeps it.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.Date;
import java.util.Map;

/**
 * Only five fields are kept here; Play services' Metadata also carries others, such as file size
 * and sharing state.
 */
public class Metadata {
    private final DriveId driveId;
    private final String title;
    private final String mimeType;
    private final Date modifiedDate;
    private final Map<CustomPropertyKey, String> customProperties;

    Metadata(DriveId driveId, String title, String mimeType, Date modifiedDate, Map<CustomPropertyKey, String> customProperties) {
        this.driveId = driveId;
        this.title = title;
        this.mimeType = mimeType;
        this.modifiedDate = modifiedDate;
        this.customProperties = customProperties;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFolder() {
        return DriveFolder.MIME_TYPE.equals(mimeType);
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public Map<CustomPropertyKey, String> getCustomProperties() {
        return customProperties;
    }
}
