// Stand-in for com.google.android.gms.drive.DriveId (legacy Google Drive Android API): the id of a
// resource in the stand-in store.
package com.google.android.gms.drive;

public class DriveId {
    private final String resourceId;

    DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    /**
     * Any id converts to a folder here, while Play services throws IllegalStateException when the
     * id is a file's.
     */
    public DriveFolder asDriveFolder() {
        return new DriveFolder() {
            @Override
            public DriveId getDriveId() {
                return DriveId.this;
            }
        };
    }

    public DriveFile asDriveFile() {
        return new DriveFile() {
            @Override
            public DriveId getDriveId() {
                return DriveId.this;
            }
        };
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DriveId && resourceId.equals(((DriveId) other).resourceId);
    }

    @Override
    public int hashCode() {
        return resourceId.hashCode();
    }
}
