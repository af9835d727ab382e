// Stand-in for com.google.android.gms.drive.metadata.CustomPropertyKey (legacy Google Drive Android
// API): the key of a custom property, equal to another with the same name and visibility.
package com.google.android.gms.drive.metadata;

public class CustomPropertyKey {
    public static final int PUBLIC = 0;

    private final String key;
    private final int visibility;

    public CustomPropertyKey(String key, int visibility) {
        this.key = key;
        this.visibility = visibility;
    }

    public String getKey() {
        return key;
    }

    public int getVisibility() {
        return visibility;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CustomPropertyKey && key.equals(((CustomPropertyKey) other).key)
                && visibility == ((CustomPropertyKey) other).visibility;
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + visibility;
    }
}
