/*
 * Implements the cloud model on the Drive REST API, where each folder and document wraps a Drive
 * file id. Every network call runs on one single-thread executor, so requests run one after
 * another in the order they were submitted. isReady builds the Drive service lazily from the last
 * signed-in Google account, and the service must exist before any remote method runs. Searches
 * turn their criteria into a Drive query scoped to the folder's children, page through the
 * results, and build new folder or document objects from each hit. Documents keep their etag and
 * save type in the file's appProperties: buildMetadata writes them and findFiles reads them back.
 */
package com.belrebex.framework.cloud;

import android.util.ArrayMap;

import com.belrebex.framework.FeralGameActivity;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class GoogleDriveBackend extends DriveBackend {

    private static final com.google.api.client.json.JsonFactory jsonFactory = com.google.api.client.json.gson.GsonFactory.getDefaultInstance();
    private static String restTag = "REST:";
    /**
     * Shared by all folders and documents of this backend. For example, an upload submitted before
     * a delete finishes first, and one slow request holds up all later ones.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Stays null until isReady succeeds. The remote methods dereference it without a check, so
     * isReady must have returned true first.
     */
    private Drive driveService = null;

    GoogleDriveBackend(FeralGameActivity activity) {
        super(activity);
    }

    @Override
    public final Folder createFolder(Folder parent, String name) {
        return new DriveFolder(parent, name);
    }

    @Override
    public final Document createDocument(Folder parent, String name, String etag, String saveType) {
        return new DriveDocument(parent, name, etag, saveType);
    }

    @Override
    public final boolean isReady() {
        // The sync setting is checked on every call. Once built, the service is cached; a null
        // build is retried on the next call.
        return getActivity().isDriveSyncEnabled() && (driveService != null || (driveService = createService()) != null);
    }

    private Drive createService() {
        NetHttpTransport httpTransport = new NetHttpTransport();
        boolean isDriveSyncEnabled = getActivity().isDriveSyncEnabled();
        GoogleSignInAccount account = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(getActivity());
        // No service is built when any of these holds: sync is off, no account is signed in, the
        // account has no Android account, the sign-in has expired, or the file scope was not
        // granted.
        if(!isDriveSyncEnabled || account == null || account.getAccount() == null || account.isExpired() || !com.google.android.gms.auth.api.signin.GoogleSignIn.hasPermissions(account, com.google.android.gms.drive.Drive.SCOPE_FILE)){
            return null;
        }
        
        // The drive.file scope limits access to files this app created or opened, so searches only
        // see such files.
        com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(getActivity(), Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccount(account.getAccount());

        Drive.Builder builder = new Drive.Builder(httpTransport, jsonFactory, credential).setApplicationName(getActivity().getPackageName());
        // A configured root URL replaces the default API endpoint; null keeps the default.
        if (getActivity().getDriveRootUrl() != null) {
            builder.setRootUrl(getActivity().getDriveRootUrl());
        }
        return builder.build();
    }

    // Escapes a value for use inside a single-quoted Drive query literal.
    private static String escapeQueryValue(String value) {
        // Backslashes are doubled first so that the ones added for quotes are not doubled again.
        // For example, a\b's becomes a\\b\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Receives each listed Drive file. It may throw IOException, which ends the listing and
     * propagates out of listFiles.
     */
    private interface ItemCallback {
        void accept(com.google.api.services.drive.model.File driveFile) throws IOException;
    }

    public final class DriveFolder extends Folder {
        /**
         * Null until the folder is found, created or copied from a match. isValid and every search
         * depend on it.
         */
        String folderId;

        DriveFolder(Folder parent, String name) {
            super(parent, name);
            this.folderId = null;
        }

        DriveFolder(String folderId, Folder parent, String name) {
            super(parent, name);
            this.folderId = folderId;
        }

        @Override
        final Task<ArrayList<Folder>> findFolders(final String folderName) {
            // Returns a null task, not a failed one, when this folder has no id yet, so callers
            // must have made sure the folder exists first.
            if (this.folderId == null) {
                return null;
            }

            final ArrayList<String> criteria = new ArrayList<String>();
            if (folderName != null && !folderName.isEmpty()) {
                // A null or empty name drops the name filter, so every subfolder matches.
                criteria.add("name = '" + escapeQueryValue(folderName) + "'");
            }

            criteria.add("mimeType = 'application/vnd.google-apps.folder'");
            String message = criteria.toString();
            return Tasks.call(GoogleDriveBackend.this.executor, new Callable<ArrayList<Folder>>() {
                private ArrayList<Folder> run() {
                    try {
                        final ArrayList<Folder> list = new ArrayList<>();
                        DriveFolder.this.listFiles(criteria, "files(id,name,appProperties)", new ItemCallback() {
                            @Override
                            public final void accept(com.google.api.services.drive.model.File driveFile) throws IOException {
                                String message = "Found: " + driveFile.toPrettyString();
                                // Each hit becomes a folder whose parent is this one and whose id
                                // is already set.
                                DriveFolder folder = new DriveFolder(driveFile.getId(), DriveFolder.this, driveFile.getName());
                                list.add(folder);
                            }
                        });
                        return list;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        String message = "IOException in find folders: " + ex.toString();
                        // An IOException gives a successful task with a null result, which
                        // ensureExists treats like no match, so it creates the folder.
                        return null;
                    }
                }

                @Override
                public final ArrayList<Folder> call() {
                    return run();
                }
            });
        }

        @Override
        public final Task<ArrayList<Document>> findFiles(final String saveType, final String fileName) {
            if (this.folderId == null) {
                return null;
            }

            final ArrayList<String> criteria = new ArrayList<>();
            if (saveType != null && !saveType.isEmpty()) {
                // Matches files whose SAVE_TYPE app property equals the value, as written by
                // buildMetadata.
                criteria.add("appProperties has { key='SAVE_TYPE' and value='" + escapeQueryValue(saveType) + "'}");
            }
            // Each filter is optional. With both empty, as when merging duplicates, every
            // non-trashed child of this folder matches.
            if (fileName != null && !fileName.isEmpty()) {
                criteria.add("name = '" + escapeQueryValue(fileName) + "'");
            }

            String message = criteria.toString();
            return Tasks.call(GoogleDriveBackend.this.executor, new Callable<ArrayList<Document>>() {
                private ArrayList<Document> run() {
                    try {
                        final ArrayList<Document> list = new ArrayList<>();
                        DriveFolder.this.listFiles(criteria, "files(id,name,appProperties)", new ItemCallback() {
                            public final void accept(com.google.api.services.drive.model.File driveFile) throws IOException {
                                String message = "Found: " + driveFile.toPrettyString();
                                // ETAG and SAVE_TYPE are read back from the app properties, so
                                // documents found here carry the values they were uploaded with.
                                Document document = new DriveDocument(driveFile.getId(), DriveFolder.this, driveFile.getName(), driveFile.getAppProperties().get("ETAG"), driveFile.getAppProperties().get("SAVE_TYPE"));
                                list.add(document);
                            }
                        });
                        return list;
                    } catch (IOException ex) {
                        String message = "IOException in find files: " + ex.toString();
                        // As in findFolders, a listing error yields a successful task with a null
                        // result.
                        return null;
                    }
                }

                public final ArrayList<Document> call() {
                    return this.run();
                }
            });
        }

        @Override
        final Task<Folder> getRoot() {
            // No request is made here. Drive accepts the alias root for the user's top-level
            // folder, and Tasks.call without an executor runs on the main thread.
            return Tasks.call(new Callable<Folder>() {
                private Folder run() {
                    return new DriveFolder("root", null, "");
                }

                public final Folder call() {
                    return this.run();
                }
            });
        }

        // Runs the query on the children of this folder, following the result pages.
        private void listFiles(final List<String> criteria, final String fields, final ItemCallback itemCallback) throws IOException {
            // Each criterion is wrapped in parentheses and joined with and, followed by the
            // trashed and parent tests. For example, one name criterion for folder id abc gives
            // (name = 'Saves') and (trashed = false) and ('abc' in parents).
            String query = "";
            for (String criterion : criteria) {
                query += "(" + criterion + ") and ";
            }
            query += "(trashed = false) and ('" + this.folderId + "' in parents)";
            String nextPageToken = null;
            do {
                // This is a blocking call, so listFiles must run off the main thread, as the
                // executor tasks do. Results come newest-modified first, which makes ensureExists
                // adopt the most recently modified match. nextPageToken is requested along with
                // the given fields, and a null token fetches the first page.
                com.google.api.services.drive.model.FileList fileList = GoogleDriveBackend.this.driveService.files().list().setSpaces("drive").setOrderBy("modifiedTime desc").setFields("nextPageToken," + fields).setPageToken(nextPageToken).setQ(query).execute();

                final List<com.google.api.services.drive.model.File> items = fileList.getFiles();
                // A page can come back without a file list; it is skipped instead of failing.
                if (items != null) {
                    for (com.google.api.services.drive.model.File item : items) {
                        itemCallback.accept(item);
                    }
                }

                // A null token means the last page was read. For example, with three pages the
                // loop sends three requests and stops when the third returns no token.
                nextPageToken = fileList.getNextPageToken();

            } while (nextPageToken != null);
        }

        @Override
        final Task<Void> createRemote() {
            return Tasks.call(GoogleDriveBackend.this.executor, new Callable<Void>() {
                private Void run() {
                    com.google.api.services.drive.model.File remoteFile = new com.google.api.services.drive.model.File();
                    remoteFile.setName(DriveFolder.this.name);
                    remoteFile.setMimeType("application/vnd.google-apps.folder");
                    // A folder with no parent is created without parents, which puts it in the
                    // Drive root. A parent must be a DriveFolder with an id.
                    if (DriveFolder.this.parent != null) {
                        final ArrayList<String> parents = new ArrayList<>();
                        parents.add(((DriveFolder) DriveFolder.this.parent).folderId);
                        remoteFile.setParents(parents);
                    }

                    try {
                        String message = "DRIVE FOLDER: " + remoteFile.toPrettyString();
                        final com.google.api.services.drive.model.File createdFolder = GoogleDriveBackend.this.driveService.files().create(remoteFile).execute();
                        if (createdFolder == null) {
                            throw new IOException("Folder creation returned null");
                        }
                        // Storing the new id makes isValid true and lets later searches and
                        // creations use this folder as a parent.
                        DriveFolder.this.folderId = createdFolder.getId();
                        return null;
                    } catch (IOException ex) {
                        // A failed create is only logged. The task still succeeds and folderId
                        // stays null, so isValid reports false.
                        String message = restTag + ex.toString();
                        return null;
                    }
                }

                @Override
                public final Void call() {
                    return this.run();
                }
            });
        }

        @Override
        final void delete() {
            // Fire-and-forget: the task is not returned, and a failed delete is only printed.
            // Drive's delete removes the folder outright rather than moving it to the trash.
            Tasks.call(GoogleDriveBackend.this.executor, new Callable<Void>() {
                private Void run() {
                    try {
                        GoogleDriveBackend.this.driveService.files().delete(DriveFolder.this.folderId).execute();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    return null;
                }

                public final Void call() {
                    return this.run();
                }
            });
        }

        @Override
        public final boolean isValid() {
            // Null and empty ids both count as not yet on Drive.
            return this.folderId != null && !this.folderId.isEmpty();
        }

        @Override
        final void copyFrom(Folder source) {
            // Source must be a DriveFolder. This object then stands for the same remote folder,
            // taking its name and parent too.
            this.folderId = ((DriveFolder) source).folderId;
            this.name = source.name;
            this.parent = source.parent;
        }
    }

    public final class DriveDocument extends Document {
        /**
         * Null for documents built by createDocument until an upload or update stores the new
         * file's id.
         */
        String fileId;

        DriveDocument(Folder parent, String name, String etag, String saveType) {
            super(parent, name, etag, saveType);
            this.fileId = null;
        }

        DriveDocument(String fileId, Folder parent, String name, String etag, String saveType) {
            super(parent, name, etag, saveType);
            this.fileId = fileId;
        }

        // Downloads the remote file content into the stream and closes it.
        @Override
        public final Task<Void> writeContent(ContentStream contentStream) {
            // The stream is opened on the calling thread, but filled and closed on the executor,
            // also on an IOException.
            final OutputStream out = contentStream.openOutputStream();
            return Tasks.call(GoogleDriveBackend.this.executor, new Callable<Void>() {
                private Void run() {
                    try (OutputStream stream = out) {
                        GoogleDriveBackend.this.driveService.files().get(DriveDocument.this.fileId).executeMediaAndDownloadTo(stream);
                    } catch (IOException ex) {
                        // The error is only printed, so the task succeeds even when the download
                        // failed and the stream holds partial or no content.
                        ex.printStackTrace();
                    }
                    return null;
                }

                public final Void call() {
                    return this.run();
                }
            });
        }

        @Override
        final Task<Void> moveTo(Folder newParent) {
            final Folder oldParent = this.parent;
            // The parent changes locally before the remote move runs, and goes back if the move
            // fails.
            this.parent = newParent;
            return Tasks.call(GoogleDriveBackend.this.executor, new Callable<Void>() {
                private Void run() {
                    // The metadata carries no parents, because the parent change is sent through
                    // addParents and removeParents instead. The name and app properties are
                    // rewritten as they stand locally.
                    com.google.api.services.drive.model.File remoteFile = DriveDocument.this.buildMetadata(false);
                    try {
                        // parent already holds the new folder here, so the added id comes from the
                        // new parent and the removed id from the old one; both must be
                        // DriveFolders.
                        com.google.api.services.drive.model.File movedFile = GoogleDriveBackend.this.driveService.files().update(DriveDocument.this.fileId, remoteFile).setAddParents(((DriveFolder) DriveDocument.this.parent).folderId).setRemoveParents(((DriveFolder) oldParent).folderId).execute();
                        // Drive keeps a file's id across updates, so this normally stores the same
                        // id.
                        DriveDocument.this.fileId = movedFile.getId();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // The task fails, so a merge keeps the duplicate folder still holding this.
                        DriveDocument.this.parent = oldParent;
                        throw new RuntimeException(ex);
                    }
                    return null;
                }

                public final Void call() {
                    return this.run();
                }
            });
        }

        @Override
        public final void delete() {
            // Fire-and-forget like folder deletion. The id must be set, and errors are only
            // printed.
            Tasks.call(GoogleDriveBackend.this.executor, new Callable<Void>() {
                private Void run() {
                    try {
                        GoogleDriveBackend.this.driveService.files().delete(DriveDocument.this.fileId).execute();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    return null;
                }

                public final Void call() {
                    return this.run();
                }
            });
        }

        // Uploads the content as a new remote file, then deletes the previous one.
        @Override
        public final void upload(FileSource fileSource) {
            // Metadata and content are captured on the calling thread, so an etag changed after
            // this call does not reach this upload.
            final com.google.api.services.drive.model.File remoteFile = this.buildMetadata(true);
            final FileContent mediaContent = new FileContent(null, fileSource.getFile());
            Tasks.call(GoogleDriveBackend.this.executor, new Callable<Void>() {
                private Void run() {
                    try {
                        com.google.api.services.drive.model.File uploadedFile = GoogleDriveBackend.this.driveService.files().create(remoteFile, mediaContent).execute();
                        // The old file, if any, is deleted only after the new upload succeeds and
                        // its id is kept. If the upload throws, the previous copy remains.
                        final String oldFileId = DriveDocument.this.fileId;
                        DriveDocument.this.fileId = uploadedFile.getId();
                        // A document that was never uploaded has no id, so nothing is deleted. If
                        // that delete fails, both copies remain while fileId already names the new
                        // one.
                        if (oldFileId != null) {
                            GoogleDriveBackend.this.driveService.files().delete(oldFileId).execute();
                        }
                    } catch (IOException ex) {
                        // Any failure is only printed and reported nowhere.
                        ex.printStackTrace();
                    }
                    return null;
                }

                public final Void call() {
                    return this.run();
                }
            });
        }

        @Override
        public final void update(FileSource fileSource) {
            // Creates a new remote file as upload does and points fileId at it, but leaves any
            // previous remote file in place.
            final com.google.api.services.drive.model.File remoteFile = this.buildMetadata(true);
            final FileContent mediaContent = new FileContent(null, fileSource.getFile());
            Tasks.call(GoogleDriveBackend.this.executor, new Callable<Void>() {
                private Void run() {
                    try {
                        com.google.api.services.drive.model.File uploadedFile = GoogleDriveBackend.this.driveService.files().create(remoteFile,mediaContent).execute();
                        String message = "Uploaded file: " + remoteFile.toPrettyString();
                        DriveDocument.this.fileId = uploadedFile.getId();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    return null;
                }

                public final Void call() {
                    return this.run();
                }
            });
        }

        /**
         * withParents is true for creation. Moves pass false because their parents travel as
         * separate request parameters.
         */
        private com.google.api.services.drive.model.File buildMetadata(boolean withParents) {
            com.google.api.services.drive.model.File remoteFile = new com.google.api.services.drive.model.File();
            final ArrayMap<String, String> properties = new ArrayMap<>();
            properties.put("ETAG", this.getEtag());
            properties.put("SAVE_TYPE", this.getSaveType());
            remoteFile.setAppProperties(properties);
            remoteFile.setName(this.name);
            // A null parent leaves the parents unset, so a created file lands in the Drive root.
            if (this.parent != null && withParents) {
                final ArrayList<String> parents = new ArrayList<>();
                parents.add(((DriveFolder) this.parent).folderId);
                remoteFile.setParents(parents);
            }
            return remoteFile;
        }
    }
}
