/*
 * Implements the backend's folder and document operations on Drive's resource client, where each
 * remote call returns a Play Services Task. isReady has to succeed before any other call, because
 * it creates the client that the rest use. A LegacyFolder or LegacyDocument starts without a
 * remote handle. It gets one from a listing, from getRoot, or once createRemote or an upload
 * completes. Uploads write the content through the FileSource into new Drive contents, and each
 * upload creates a fresh file.
 */
package com.belrebex.framework.cloud;

import com.belrebex.framework.FeralGameActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Legacy Drive API implementation of the backend. Documents keep their ETAG and SAVE_TYPE as
 * public custom properties, and content goes through ContentStream.consume and
 * FileSource.writeTo. Like the REST backend, lookups that fail still complete, with a null list.
 */
final class LegacyDriveBackend extends DriveBackend {

    /**
     * Both keys are public custom properties. Documents found by findFiles read their etag and
     * save type back from them.
     */
    private static final CustomPropertyKey ETAG = new CustomPropertyKey("ETAG", CustomPropertyKey.PUBLIC);
    private static final CustomPropertyKey SAVE_TYPE = new CustomPropertyKey("SAVE_TYPE", CustomPropertyKey.PUBLIC);
    /**
     * Created lazily by isReady and then kept. Every remote call goes through this field.
     */
    private DriveResourceClient client = null;

    LegacyDriveBackend(FeralGameActivity activity) {
        super(activity);
    }

    @Override
    public final Folder createFolder(Folder parent, String name) {
        return new LegacyFolder(parent, name);
    }

    @Override
    public final Document createDocument(Folder parent, String name, String etag, String saveType) {
        return new LegacyDocument(parent, name, etag, saveType);
    }

    @Override
    public final boolean isReady() {
        // When sync is disabled, this returns false without touching the client. After a failed
        // createClient the field stays null, so the next call tries again. Once a client exists,
        // later calls reuse it.
        return getActivity().isDriveSyncEnabled() && (client != null || (client = createClient()) != null);
    }

    // Null without a signed-in account holding the drive.file scope, so isReady reports false.
    private DriveResourceClient createClient() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());
        // Any one of these conditions makes the result null: no account, no underlying Account, an
        // expired sign-in, or no drive.file permission.
        if (account == null || account.getAccount() == null || account.isExpired() || !GoogleSignIn.hasPermissions(account, Drive.SCOPE_FILE)) {
            return null;
        }
        return Drive.getDriveResourceClient(getActivity(), account);
    }

    private interface ItemMapper<T> {
        // Returns null to leave the item out.
        T map(Metadata item);
    }

    // Maps the children of a folder, most recently modified first.
    private <T> Task<ArrayList<T>> listChildren(DriveFolder folder, final ItemMapper<T> mapper) {
        // A failed listing still completes, but with a null list instead of a failed task, so
        // callers must check the result for null.
        return client.listChildren(folder).continueWith(new Continuation<MetadataBuffer, ArrayList<T>>() {
            @Override
            public ArrayList<T> then(Task<MetadataBuffer> task) {
                if (!task.isSuccessful()) {
                    String message = "Listing failed: " + task.getException();
                    return null;
                }
                // The metadata items are copied into a plain list before the buffer is released,
                // and the sort and mapping run on that list.
                MetadataBuffer buffer = task.getResult();
                ArrayList<Metadata> items = new ArrayList<>();
                for (Metadata item : buffer) {
                    items.add(item);
                }
                buffer.release();
                Collections.sort(items, new Comparator<Metadata>() {
                    @Override
                    public int compare(Metadata a, Metadata b) {
                        // Comparing b to a gives descending order, so a child modified at 10:05
                        // comes before one modified at 09:00.
                        return b.getModifiedDate().compareTo(a.getModifiedDate());
                    }
                });
                ArrayList<T> list = new ArrayList<>();
                for (Metadata item : items) {
                    T mapped = mapper.map(item);
                    if (mapped != null) {
                        list.add(mapped);
                    }
                }
                return list;
            }
        });
    }

    // Passes a failure on, so a caller waiting on the task (a merge's move) sees it.
    private static <T> Continuation<T, Void> logFailure(final String what) {
        // Throwing the task's exception makes the continuation's own task fail with that same
        // exception.
        return new Continuation<T, Void>() {
            @Override
            public Void then(Task<T> task) throws Exception {
                if (!task.isSuccessful()) {
                    String message = what + " failed: " + task.getException();
                    throw task.getException();
                }
                return null;
            }
        };
    }

    /**
     * driveFolder is null until the folder is matched to or created on Drive, and isValid reports
     * exactly that.
     */
    public final class LegacyFolder extends Folder {
        DriveFolder driveFolder;

        LegacyFolder(Folder parent, String name) {
            super(parent, name);
            this.driveFolder = null;
        }

        LegacyFolder(DriveFolder driveFolder, Folder parent, String name) {
            super(parent, name);
            this.driveFolder = driveFolder;
        }

        @Override
        final Task<ArrayList<Folder>> findFolders(final String folderName) {
            // A folder without a remote counterpart has nothing to list.
            if (this.driveFolder == null) {
                // This returns a null Task, not a Task that gives null, so callers must check for
                // null before chaining.
                return null;
            }
            return listChildren(this.driveFolder, new ItemMapper<Folder>() {
                @Override
                public Folder map(Metadata item) {
                    // A null or empty folderName matches every child folder; otherwise the title
                    // must be equal. Files are always skipped.
                    if (!item.isFolder() || (folderName != null && !folderName.isEmpty() && !folderName.equals(item.getTitle()))) {
                        return null;
                    }
                    return new LegacyFolder(item.getDriveId().asDriveFolder(), LegacyFolder.this, item.getTitle());
                }
            });
        }

        @Override
        public final Task<ArrayList<Document>> findFiles(final String saveType, final String fileName) {
            if (this.driveFolder == null) {
                return null;
            }
            return listChildren(this.driveFolder, new ItemMapper<Document>() {
                @Override
                public Document map(Metadata item) {
                    String itemSaveType = item.getCustomProperties().get(SAVE_TYPE);
                    // Each filter works the same way: when null or empty it accepts anything. For
                    // example, saveType "auto" with fileName null keeps every file whose SAVE_TYPE
                    // property is "auto".
                    if ((saveType != null && !saveType.isEmpty() && !saveType.equals(itemSaveType))
                            || (fileName != null && !fileName.isEmpty() && !fileName.equals(item.getTitle()))) {
                        return null;
                    }
                    return new LegacyDocument(item.getDriveId().asDriveFile(), LegacyFolder.this, item.getTitle(), item.getCustomProperties().get(ETAG), itemSaveType);
                }
            });
        }

        @Override
        final Task<Folder> getRoot() {
            // A successful lookup gives the root as a folder with no parent and an empty name. A
            // failure gives null.
            return client.getRootFolder().continueWith(new Continuation<DriveFolder, Folder>() {
                @Override
                public Folder then(Task<DriveFolder> task) {
                    return task.isSuccessful() ? new LegacyFolder(task.getResult(), null, "") : null;
                }
            });
        }

        @Override
        final Task<Void> createRemote() {
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(this.name).setMimeType(DriveFolder.MIME_TYPE).build();
            // A folder without a parent passes a null DriveFolder to createFolder.
            DriveFolder parentFolder = (this.parent != null) ? ((LegacyFolder) this.parent).driveFolder : null;
            return client.createFolder(parentFolder, changeSet).continueWith(new Continuation<DriveFolder, Void>() {
                @Override
                public Void then(Task<DriveFolder> task) {
                    // driveFolder is set only on success; after a failure isValid stays false.
                    if (task.isSuccessful()) {
                        LegacyFolder.this.driveFolder = task.getResult();
                    } else {
                        String message = "Folder creation failed: " + task.getException();
                    }
                    return null;
                }
            });
        }

        @Override
        final void delete() {
            if (this.driveFolder != null) {
                // The deletion is not returned, so a failure surfaces only through the
                // continuation's exception.
                client.delete(this.driveFolder).continueWith(LegacyDriveBackend.<Void>logFailure("Folder deletion"));
            }
        }

        @Override
        public final boolean isValid() {
            return this.driveFolder != null;
        }

        @Override
        final void copyFrom(Folder source) {
            // The source's Drive handle is shared rather than copied, so both objects refer to the
            // same remote folder.
            this.driveFolder = ((LegacyFolder) source).driveFolder;
            this.name = source.name;
            this.parent = source.parent;
        }
    }

    public final class LegacyDocument extends Document {
        /**
         * This is null until the document is found by a listing or until an upload's file creation
         * completes.
         */
        DriveFile driveFile;

        LegacyDocument(Folder parent, String name, String etag, String saveType) {
            super(parent, name, etag, saveType);
            this.driveFile = null;
        }

        LegacyDocument(DriveFile driveFile, Folder parent, String name, String etag, String saveType) {
            super(parent, name, etag, saveType);
            this.driveFile = driveFile;
        }

        // Hands the remote content to the stream's consumer.
        @Override
        public final Task<Void> writeContent(final ContentStream contentStream) {
            // If opening fails, the consumer is never called and the returned task still succeeds.
            return client.openFile(this.driveFile, DriveFile.MODE_READ_ONLY).continueWith(new Continuation<DriveContents, Void>() {
                @Override
                public Void then(Task<DriveContents> task) {
                    if (!task.isSuccessful()) {
                        String message = "Opening file failed: " + task.getException();
                        return null;
                    }
                    DriveContents contents = task.getResult();
                    contentStream.consume(contents.getInputStream());
                    // The contents were opened read-only, so they are discarded after the consumer
                    // has read the stream, not committed.
                    client.discardContents(contents);
                    return null;
                }
            });
        }

        @Override
        final Task<Void> moveTo(Folder newParent) {
            // The parent changes locally before the remote move runs, and stays changed if the
            // move fails.
            this.parent = newParent;
            // newParent must already have a Drive folder, because its id is read here. setParents
            // replaces the file's parents with this single folder.
            return client.setParents(this.driveFile, Collections.singleton(((LegacyFolder) newParent).driveFolder.getDriveId()))
                    .continueWith(LegacyDriveBackend.<Void>logFailure("Move"));
        }

        @Override
        public final void delete() {
            if (this.driveFile != null) {
                client.delete(this.driveFile).continueWith(LegacyDriveBackend.<Void>logFailure("File deletion"));
            }
        }

        // Uploads the content as a new remote file, then deletes the previous one.
        @Override
        public final void upload(FileSource fileSource) {
            this.createFile(fileSource, true);
        }

        // Creates a new file each time, without deleting the previous remote file.
        @Override
        public final void update(FileSource fileSource) {
            this.createFile(fileSource, false);
        }

        // Metadata and parent are captured on the calling thread. The file is repointed, and the
        // previous one deleted when asked, only after the new file is created.
        private void createFile(final FileSource fileSource, final boolean replace) {
            // The etag and save type are stored only when they are set. A document without them is
            // uploaded with neither property.
            MetadataChangeSet.Builder builder = new MetadataChangeSet.Builder().setTitle(this.name);
            if (this.getEtag() != null) {
                builder.setCustomProperty(ETAG, this.getEtag());
            }
            if (this.getSaveType() != null) {
                builder.setCustomProperty(SAVE_TYPE, this.getSaveType());
            }
            final MetadataChangeSet changeSet = builder.build();
            final DriveFolder folder = (this.parent != null) ? ((LegacyFolder) this.parent).driveFolder : null;
            // continueWithTask chains the file creation onto the contents task. If createContents
            // failed, getResult throws, the chained task fails, and the listener below takes its
            // failure branch.
            client.createContents().continueWithTask(new Continuation<DriveContents, Task<DriveFile>>() {
                @Override
                public Task<DriveFile> then(Task<DriveContents> task) {
                    DriveContents contents = task.getResult();
                    fileSource.writeTo(contents.getOutputStream());
                    return client.createFile(folder, changeSet, contents);
                }
            }).addOnCompleteListener(new OnCompleteListener<DriveFile>() {
                @Override
                public void onComplete(Task<DriveFile> task) {
                    if (!task.isSuccessful()) {
                        String message = "Upload failed: " + task.getException();
                        return;
                    }
                    // The old file is deleted before driveFile is repointed, because delete acts
                    // on the current driveFile. In the reverse order, delete would remove the file
                    // that was just created.
                    if (replace && LegacyDocument.this.driveFile != null) {
                        LegacyDocument.this.delete();
                    }
                    LegacyDocument.this.driveFile = task.getResult();
                }
            });
        }
    }
}
