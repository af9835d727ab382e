// Stand-in for com.google.android.gms.drive.MetadataChangeSet (legacy Google Drive Android API): the
// title, MIME type and custom properties given to a new resource.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.HashMap;
import java.util.Map;

public final class MetadataChangeSet {
    final String title;
    final String mimeType;
    final Map<CustomPropertyKey, String> customProperties;

    private MetadataChangeSet(Builder builder) {
        title = builder.title;
        mimeType = builder.mimeType;
        customProperties = new HashMap<>(builder.customProperties);
    }

    public static final class Builder {
        private String title;
        private String mimeType;
        private final Map<CustomPropertyKey, String> customProperties = new HashMap<>();

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /**
         * Custom properties get no size or count checks here; Play services rejects invalid or
         * over-limit ones with IllegalArgumentException.
         */
        public Builder setCustomProperty(CustomPropertyKey key, String value) {
            customProperties.put(key, value);
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
