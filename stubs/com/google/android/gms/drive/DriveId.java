/*
 * Stand-in for the old Google Drive Android API (com.google.android.gms:play-services-drive),
 * which no registry serves; not the real library. Google Drive is a host service that this
 * machine does not have: every Drive call answers with a failed status, and nothing is stored.
 */
package com.google.android.gms.drive;

/**
 * A resource id. encodeToString and decodeFromString give back the same id, as with the real API.
 */
public class DriveId {
    private static final String PREFIX = "DriveId:";
    private final String resourceId;

    private DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public static DriveId decodeFromString(String encoded) {
        if (encoded == null || !encoded.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Invalid DriveId: " + encoded);
        }
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    public String encodeToString() {
        return PREFIX + resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public DriveFile asDriveFile() {
        return new UnavailableDrive.Resource(this);
    }

    public DriveFolder asDriveFolder() {
        return new UnavailableDrive.Resource(this);
    }

    @Override
    public String toString() {
        return encodeToString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && resourceId.equals(((DriveId) o).resourceId);
    }

    @Override
    public int hashCode() {
        return resourceId.hashCode();
    }
}
