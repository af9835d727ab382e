/*
 * Defines the storage-neutral model of cloud saves: a backend chosen by API version creates Folder
 * and Document objects, and their remote work comes back as Play services Tasks. A Folder becomes
 * usable through ensureExists. That method resolves the root when the folder has no parent, then
 * looks the folder up by name in its parent. It adopts the first match and merges any same-named
 * duplicates into it, or creates the folder remotely when none is found. Merging lists each
 * duplicate's documents and moves them into the kept folder; the duplicates are deleted only once
 * all those moves have finished. Documents carry a name, an etag and a save type, which subclasses
 * store remotely.
 */
package com.belrebex.framework.cloud;

import com.belrebex.framework.FeralGameActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

/**
 * Document and Folder are inner classes, so each instance belongs to one backend and reaches it
 * through the enclosing instance.
 */
public abstract class DriveBackend {
    private static String logTag = "[FERAL_DRIVE]";
    private FeralGameActivity activity;

    DriveBackend(FeralGameActivity activity) {
        this.activity = activity;
    }

    /**
     * Versions 0 and 1 both give LegacyDriveBackend and 2 gives GoogleDriveBackend. Any other
     * value, such as 3 or -1, returns null, so callers must check the result before use.
     */
    public static DriveBackend create(int version, FeralGameActivity activity) {
        switch (version) {
            case 0:
            case 1:
                return new LegacyDriveBackend(activity);
            case 2:
                return new GoogleDriveBackend(activity);
            default:
                String message = "getInstance: Unknown Drive API " + version;
                return null;
        }
    }

    public final FeralGameActivity getActivity() {
        return this.activity;
    }

    /**
     * Both factories only build local objects: a folder reaches the remote side through
     * ensureExists, and a document through upload or update.
     */
    public abstract Folder createFolder(Folder folder, String name);

    public abstract Document createDocument(Folder folder, String name, String etag, String saveType);

    // Moves the documents of every duplicate folder into the first one, then deletes the duplicates.
    private Task<Void> mergeDuplicates(final ArrayList<DriveBackend.Folder> list) {
        // The list must hold at least one folder. ensureExists only calls this with a non-empty
        // search result, whose first entry is the folder it adopted.
        final DriveBackend.Folder first = list.get(0);
        ArrayList<Task<Void>> tasks = new ArrayList<>();

        // With a single folder no listing runs, the combined task completes at once, and nothing
        // is deleted.
        if (list.size() > 1) {
            for (int i = 1; i < list.size(); i++) {
                Folder folder = list.get(i);
                // Null filters ask for every item in the duplicate, whatever its save type or
                // name.
                Task<ArrayList<Document>> findFiles = folder.findFiles(null, null);
                Task<Void>task = findFiles.continueWithTask(new com.google.android.gms.tasks.Continuation() {
                    private Task<Void> handleResult(Task<ArrayList<Document>> filesTask) {
                        final ArrayList<Task<Void>> tasks = new ArrayList<>();
                        // A failed or null listing leaves that duplicate's documents in place and
                        // fails its merge. An empty task list still completes.
                        if (filesTask.isSuccessful() && filesTask.getResult() != null) {
                            final String message = DriveBackend.logTag + "Merging Duplicate " + list.get(0).getName();
                            final Iterator<DriveBackend.Document> iterator = filesTask.getResult().iterator();
                            while (iterator.hasNext()) {
                                // Each move runs on its own, and whenAll fails if any one of them
                                // fails. For example, 3 of 4 moves succeeding still fails this
                                // duplicate's merge.
                                tasks.add(iterator.next().moveTo(first));
                            }
                        } else {
                            return Tasks.forException(new IOException("Listing a duplicate folder failed"));
                        }
                        return Tasks.whenAll(tasks);
                    }

                    @Override
                    public final Object then(Task task) {
                        return this.handleResult(task);
                    }
                }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public final void onFailure(Exception exception) {
                        String message = DriveBackend.logTag + "Deduplication of folders failed. We will leave duplicates on Google Drive";
                    }
                });
                tasks.add(task);
            }
        }

        // Duplicates are deleted only after all listings and moves have succeeded. After a failed
        // one every duplicate is kept, so none is deleted while still holding documents.
        return Tasks.whenAll(tasks).continueWithTask(new com.google.android.gms.tasks.Continuation() {
            private Task<Void> handleResult(final Task<Void> task) {
                // Tasks.call without an executor runs this on the main thread. The deletes it
                // issues return nothing, so their outcome is not reported back.
                return Tasks.call(new Callable<Void>() {
                    private Void run() {
                        if (!task.isSuccessful()) {
                            // Returning null makes the merge task succeed even after a failed
                            // listing or move, so ensureExists still completes using the first
                            // folder.
                            return null;
                        }
                        // Index 0 is kept. For example, with folders A, B and C, the documents of
                        // B and C are now in A, and only B and C are deleted.
                        for (int current = 1; current < list.size(); current++) {
                            list.get(current).delete();
                        }
                        return null;
                    }

                    @Override
                    public final Void call() {
                        return run();
                    }
                });
            }

            @Override
            public final Object then(Task task) {
                return this.handleResult(task);
            }
        });
    }

    public abstract boolean isReady();

    public interface FileSource {
        File getFile();

        void writeTo(OutputStream outputStream);
    }

    public interface ContentStream {
        OutputStream openOutputStream();

        void consume(InputStream inputStream);
    }

    /**
     * The fields are package-private so backend subclasses can change them directly, as a move
     * does with parent.
     */
    public abstract class Document {
        String name;
        String saveType;
        String etag;
        Folder parent;

        Document(Folder parent, String name, String etag, String saveType) {
            this.etag = etag;
            this.saveType = saveType;
            this.name = name;
            this.parent = parent;
        }

        /**
         * The returned task must fail when the move fails, because mergeDuplicates relies on that
         * to keep the source folder.
         */
        abstract Task<Void> moveTo(Folder folder);

        public abstract Task<Void> writeContent(ContentStream contentStream);

        public abstract void delete();

        public abstract void upload(FileSource fileSource);

        public abstract void update(FileSource fileSource);

        public final void setEtag(String etag) {
            this.etag = etag;
        }

        public final String getEtag() {
            return this.etag;
        }

        public final String getSaveType() {
            return this.saveType;
        }

        public final String getName() {
            return this.name;
        }
    }

    public abstract class Folder {
        String name;
        Folder parent;

        Folder(Folder parent, String name) {
            this.name = name;
            this.parent = parent;
        }

        private String getName() {
            return this.name;
        }

        abstract Task<ArrayList<Folder>> findFolders(String folderName);

        public abstract Task<ArrayList<Document>> findFiles(String saveType, String name);

        abstract Task<Folder> getRoot();

        public abstract boolean isValid();

        /**
         * Called by ensureExists when the lookup finds nothing or fails. It must give the folder
         * its remote identity so that isValid becomes true.
         */
        abstract Task<Void> createRemote();

        // Without a parent, the Drive root is fetched first; otherwise the folder is looked up in
        // its parent, duplicates are merged, and it is created when not found.
        public final Task<Void> ensureExists() {
            Task task;
            com.google.android.gms.tasks.Continuation continuation;
            if (this.parent == null) {
                task = this.getRoot();
                continuation = new com.google.android.gms.tasks.Continuation() {
                    private Task<Void> handleResult(Task<Folder> rootTask) {
                        if (rootTask.getResult() != null) {
                            // With the parent now set, the recursive call takes the search branch,
                            // so a top-level folder is looked up inside the root.
                            Folder.this.parent = rootTask.getResult();
                            return Folder.this.ensureExists();
                        }
                        // Without a root the folder gets no remote identity, yet the returned task
                        // still succeeds with null.
                        return Tasks.call(new Callable<Void>() {
                            private Void run() {
                                String message = logTag + "Unable to get access to the root of google drive";
                                return null;
                            }

                            @Override
                            public final Void call() {
                                return run();
                            }
                        });
                    }

                    @Override
                    public final Object then(Task rootTask) {
                        return this.handleResult(rootTask);
                    }
                };
            } else {
                String logMessage = "Searching for folder " + this.name;
                task = this.parent.findFolders(this.name);
                continuation = new com.google.android.gms.tasks.Continuation() {
                    private Task<Void> handleResult(Task<ArrayList<Folder>> task) {
                        // Only a successful, non-empty search reuses a folder. A failure, a null
                        // list or zero matches all fall through to creation.
                        if (task.isSuccessful() && task.getResult() != null && task.getResult().size() > 0) {
                            final String message = "Found folder: " + Folder.this.name;
                            // The first match is adopted, so this object takes its remote identity
                            // and the other matches are merged into it.
                            Folder.this.copyFrom(task.getResult().get(0));
                            return mergeDuplicates(task.getResult());
                        }
                        if (!task.isSuccessful() && task.getException() != null) {
                            final String message = "Creation Task Failed with exception: " + task.getException().toString();
                        }
                        final String message = "Falling back to folder creation " + Folder.this.name;
                        return Folder.this.createRemote();
                    }

                    @Override
                    public final Object then(Task task) {
                        return this.handleResult(task);
                    }
                };
            }
            return task.continueWithTask(continuation);
        }

        /**
         * Must take the remote identity of source, so that the caller's object stands for the
         * found folder.
         */
        abstract void copyFrom(Folder source);

        abstract void delete();
    }
}
