// Part of the stand-in for the legacy Google Drive Android API (com.google.android.gms.drive): the
// plain store behind DriveResourceClient. Each signed-in account has its own tree under the app's
// files dir, gms_drive_standin/<email>/<resource id>/ holding "meta.properties" (title, mimeType,
// parents, modified time, custom properties) and, for files, "content". The root's id is "root".
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

final class DriveStore {
    static final String ROOT_ID = "root";
    private static final int RESOURCE_NOT_AVAILABLE = 1502;
    private static long lastModified;

    private final File base;

    DriveStore(Context context, String email) {
        base = new File(context.getFilesDir(), "gms_drive_standin/" + email);
    }

    synchronized String create(String parentId, MetadataChangeSet changes, String mimeType, byte[] content) throws Exception {
        if (parentId == null || !isFolder(parentId)) {
            throw notAvailable();
        }
        // Ids are random UUIDs made on the device, not ids handed out by the Drive service.
        String id = UUID.randomUUID().toString();
        Properties meta = new Properties();
        meta.setProperty("title", changes.title != null ? changes.title : "");
        meta.setProperty("mimeType", mimeType != null ? mimeType : "application/octet-stream");
        meta.setProperty("parents", parentId);
        for (Map.Entry<CustomPropertyKey, String> property : changes.customProperties.entrySet()) {
            meta.setProperty(propertyName(property.getKey()), property.getValue());
        }
        File dir = new File(base, id);
        dir.mkdirs();
        if (content != null) {
            Files.write(new File(dir, "content").toPath(), content);
        }
        write(id, meta);
        return id;
    }

    synchronized List<Metadata> children(String folderId) throws Exception {
        if (!isFolder(folderId)) {
            throw notAvailable();
        }
        List<Metadata> children = new ArrayList<>();
        for (String id : ids()) {
            Properties meta = read(id);
            if (Arrays.asList(meta.getProperty("parents", "").split(",")).contains(folderId)) {
                children.add(metadata(id, meta));
            }
        }
        return children;
    }

    synchronized byte[] content(String id) throws Exception {
        File content = new File(new File(base, id), "content");
        if (!content.isFile()) {
            throw notAvailable();
        }
        return Files.readAllBytes(content.toPath());
    }

    // Deletes the resource and, for a folder, everything that has no other parent left.
    synchronized void delete(String id) throws Exception {
        if (ROOT_ID.equals(id) || !new File(base, id).isDirectory()) {
            throw notAvailable();
        }
        deleteTree(id);
    }

    private void deleteTree(String id) throws IOException {
        for (String child : ids()) {
            if (!new File(base, child).isDirectory()) {
                continue;
            }
            Properties meta = read(child);
            List<String> parents = new ArrayList<>(Arrays.asList(meta.getProperty("parents", "").split(",")));
            if (parents.remove(id)) {
                if (parents.isEmpty()) {
                    deleteTree(child);
                } else {
                    meta.setProperty("parents", String.join(",", parents));
                    write(child, meta);
                }
            }
        }
        File dir = new File(base, id);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }

    synchronized void setParents(String id, Set<DriveId> parentIds) throws Exception {
        if (ROOT_ID.equals(id) || !new File(base, id).isDirectory() || parentIds.isEmpty()) {
            throw notAvailable();
        }
        List<String> parents = new ArrayList<>();
        for (DriveId parentId : parentIds) {
            if (!isFolder(parentId.getResourceId())) {
                throw notAvailable();
            }
            parents.add(parentId.getResourceId());
        }
        Properties meta = read(id);
        meta.setProperty("parents", String.join(",", parents));
        write(id, meta);
    }

    private boolean isFolder(String id) throws IOException {
        if (ROOT_ID.equals(id)) {
            return true;
        }
        return new File(base, id).isDirectory() && DriveFolder.MIME_TYPE.equals(read(id).getProperty("mimeType"));
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        String[] names = base.list();
        if (names != null) {
            ids.addAll(Arrays.asList(names));
        }
        return ids;
    }

    private Properties read(String id) throws IOException {
        Properties meta = new Properties();
        try (InputStream in = new FileInputStream(new File(new File(base, id), "meta.properties"))) {
            meta.load(in);
        }
        return meta;
    }

    // Every write marks the resource as modified, later than any earlier change.
    private void write(String id, Properties meta) throws IOException {
        synchronized (DriveStore.class) {
            lastModified = Math.max(System.currentTimeMillis(), lastModified + 1);
            meta.setProperty("modified", Long.toString(lastModified));
        }
        try (OutputStream out = new FileOutputStream(new File(new File(base, id), "meta.properties"))) {
            meta.store(out, null);
        }
    }

    private static Metadata metadata(String id, Properties meta) {
        Map<CustomPropertyKey, String> properties = new HashMap<>();
        for (String name : meta.stringPropertyNames()) {
            if (name.startsWith("prop.")) {
                String[] parts = name.split("\\.", 3);
                properties.put(new CustomPropertyKey(parts[2], Integer.parseInt(parts[1])), meta.getProperty(name));
            }
        }
        return new Metadata(new DriveId(id), meta.getProperty("title"), meta.getProperty("mimeType"),
                new Date(Long.parseLong(meta.getProperty("modified"))), properties);
    }

    private static String propertyName(CustomPropertyKey key) {
        return "prop." + key.getVisibility() + "." + key.getKey();
    }

    private static ApiException notAvailable() {
        return new ApiException(new Status(RESOURCE_NOT_AVAILABLE));
    }
}
