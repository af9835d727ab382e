/*
 * Keeps app save data under the external files directory in step with zip backups under the
 * internal files directory, and keeps those zips in step with documents in a cloud drive folder
 * named after the package. Callers register whole folders with registerFileBackup and per-file
 * save folders with registerSaveFolder. They then call backupAll to zip local data and upload
 * changed zips, or syncAll to download newer zips and restore them. Each zip's comment serves as
 * its etag: it is copied into a sibling .etag file when data is zipped or restored, and it is
 * compared with the drive document's etag to skip unchanged transfers. When local data and its
 * backup differ, the user may be asked whether to restore or keep it, and the listener hears when
 * the pass ends.
 */
package com.belrebex.framework;

import android.app.Activity;

import com.belrebex.framework.cloud.DriveBackend;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public final class CloudSaveBackup implements FeralCommonDialog.ResultListener {
    /**
     * Static, so backup passes, sync passes and dialog results of every instance are serialized
     * against each other.
     */
    private static final Object LOCK = new Object();
    /**
     * Working list for the current pass: syncAll and backupAll rebuild it from fileBackups,
     * createEntry extends it, and syncEntry and backupFile index into it.
     */
    private List<BackupEntry> activeEntries;
    private Activity activity;
    private DriveBackend cloudClient;
    /**
     * Set by cancel and cleared by syncAll; async callbacks check it before notifying the listener
     * or resolving conflicts, so a cancelled pass does not notify twice.
     */
    private volatile boolean cancelled;
    /**
     * Raised by syncEntry in mode 0 when local data and its backup differ; reset at the start of
     * resolveConflicts and by applyMode.
     */
    private boolean conflictFound;
    private DriveBackend.Folder driveRoot;
    /**
     * Keeps runSync from being started more than once per syncAll pass.
     */
    private boolean driveSyncStarted;
    private List<BackupEntry> fileBackups;
    private boolean hasCloudFolders;
    private CompletionListener listener;
    private String packageName;
    /**
     * Keyed by drive folder name, so registering the same name twice keeps only the last folder.
     */
    private Map<String, SaveFolder> saveFolders;
    /**
     * 0 compares etags and flags conflicts, 1 replaces local data with the backup, and any other
     * value keeps local data, as switched on in syncEntry.
     */
    private int syncMode;

    public interface CompletionListener {
        void onSyncFinished();
    }

    /**
     * The activity must be a FeralGameActivity: it is cast here for the drive client and later for
     * runWhenResumed. The feral_backup folder under the internal files directory is created up
     * front.
     */
    public CloudSaveBackup(final Activity activity, final CompletionListener completionListener, final int backendType) {
        this.activity = activity;
        this.listener = completionListener;
        this.fileBackups = new ArrayList<>(2);
        this.activeEntries = new ArrayList<>(2);
        this.saveFolders = new HashMap<>(2);
        this.packageName = this.activity.getPackageName();
        this.driveRoot = null;
        this.cloudClient = DriveBackend.create(backendType, (FeralGameActivity) this.activity);
        this.conflictFound = false;
        this.syncMode = 0;
        new File(activity.getFilesDir(), "feral_backup").mkdirs();
    }

    private BackupEntry createEntry(final FileEntry fileEntry) {
        // Example: key "slot1", drive folder "Saves" and path "game.sav" give drivePath
        // "feral_drive/Saves/game.sav.zip" and localPath "feral_app_support/slot1/game.sav". The
        // entry is not a folder, so syncEntry unzips it into the parent of localPath;
        // fileEntry.folder must be non-null.
        final BackupEntry backupEntry = new BackupEntry("feral_drive/" + fileEntry.folder.driveFolderName + "/" + fileEntry.path + ".zip", "feral_app_support/" + fileEntry.folder.key + "/" + fileEntry.remotePath, false, null, fileEntry);
        // Appended so the rest of the current pass, meaning the conflict checks and backups, sees
        // it.
        this.activeEntries.add(backupEntry);
        return backupEntry;
    }

    private Task<Void> downloadEntry(final BackupEntry backupEntry) {
        // Needs driveEntry.driveFile, which runSync sets from its lookup result before calling
        // this. Whichever of the two callbacks the backend uses, the content lands at drivePath
        // under the internal files directory and replaces the old zip.
        return backupEntry.driveEntry.driveFile.writeContent(new DriveBackend.ContentStream() {
            @Override
            public final OutputStream openOutputStream() {
                return openForWrite(backupEntry);
            }

            @Override
            public final void consume(final InputStream inputStream) {
                writeLocalFile(inputStream, backupEntry);
            }
        });
    }

    // Save folder entries map to single files directly inside their folder.
    private static boolean isPlainFileName(final String name) {
        // Rejects names that could point at the folder itself or outside it, such as "..", "a/b"
        // or a name holding NUL, because runSync turns remote document names into local paths.
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }

    // Companion file holding the etag of the last backup made from, or restored to, a local file
    // or folder.
    private static File etagFile(final File file) {
        // Example: ".../slot1/game.sav" pairs with ".../slot1/game.sav.etag"; scanSaveFolders
        // skips these companions.
        return new File(file.getParentFile(), file.getName() + ".etag");
    }

    /**
     * With askUser false, only entries without a drive entry are checked, and a conflict is
     * settled without asking by keeping local data (mode 2). With askUser true, every entry is
     * checked, and a conflict opens a dialog whose answer reaches onDialogResult.
     */
    private void resolveConflicts(final boolean askUser) {
        if (this.cancelled) {
            return;
        }
        this.conflictFound = false;
        for (int i = 0; i < this.activeEntries.size(); ++i) {
            if (askUser || this.activeEntries.get(i).driveEntry == null) {
                this.syncEntry(i);
            }
        }
        if (this.conflictFound) {
            // Deferred through runWhenResumed until the activity is resumed, since this can run
            // from a task callback at any time.
            if (askUser) {
                ((FeralGameActivity) this.activity).runWhenResumed(new Runnable() {
                    @Override
                    public final void run() {
                        // The button results are 1 (sync) and 2 (keep), which onDialogResult maps
                        // to modes 1 and 2.
                        FeralCommonDialog.showComponentDialog(0, CloudSaveBackup.this.activity, CloudSaveBackup.this, null, CloudSaveBackup.this.activity.getString(R.string.GenericUI_CreateOrSyncSaveProfile_Title), CloudSaveBackup.this.activity.getString(R.string.GenericUI_AND_CreateOrSyncSaveProfile_Body), new String[] { CloudSaveBackup.this.activity.getString(R.string.GenericUI_GoogleDriveFileDeletion_SyncButton), CloudSaveBackup.this.activity.getString(R.string.GenericUI_iCloudFileDeletion_KeepButton) }, new int[] { 1, 2 }, null);
                    }
                });
            }
            else {
                this.applyMode(2);
            }
        }
    }

    /**
     * Called with mode 1 or 2 once a conflict is settled. Mode 1 reruns the check so that
     * conflicting entries are wiped and restored; every entry is rechecked if the drive sync
     * already ran, otherwise only entries without a drive entry.
     */
    private void applyMode(final int mode) {
        this.syncMode = mode;
        boolean syncRunning = false;
        this.conflictFound = false;
        if (this.syncMode == 1) {
            this.resolveConflicts(this.driveSyncStarted);
        }
        // Only one drive sync per pass; driveSyncStarted is reset by syncAll.
        if (!this.driveSyncStarted && this.cloudClient.isReady()) {
            this.driveSyncStarted = true;
            syncRunning = this.runSync();
        }
        // When this call started a drive sync, that sync's own callbacks notify the listener
        // instead.
        if (!syncRunning && this.listener != null) {
            this.listener.onSyncFinished();
        }
    }

    /**
     * Used by backends that hand over an input stream. The old zip is deleted, then the stream is
     * copied in 1 KB chunks until read returns -1; the caller keeps ownership of the stream. Any
     * IO error finishes the activity.
     */
    private void writeLocalFile(final InputStream inputStream, final BackupEntry backupEntry) {
        final File file = new File(this.activity.getFilesDir(), backupEntry.drivePath);
        final byte[] buffer = new byte[1024];
        try {
            if (file.exists() && !file.delete()) {
                throw new FileNotFoundException(file.getPath());
            }
            if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                throw new FileNotFoundException();
            }
            try (FileOutputStream outputStream = new FileOutputStream(file, false)) {
                while (true) {
                    final int read = inputStream.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.activity.finish();
        }
    }

    /**
     * Feeds an upload with the whole zip, read by a single read call into a buffer sized to the
     * file length. Any IO error finishes the activity.
     */
    private void readLocalFile(final OutputStream outputStream, final BackupEntry backupEntry) {
        try {
            final File file = new File(this.activity.getFilesDir(), backupEntry.drivePath);
            final FileInputStream inputStream = new FileInputStream(file);
            final byte[] data = new byte[(int) file.length()];
            final int read = inputStream.read(data);
            inputStream.close();
            outputStream.write(data, 0, read);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.activity.finish();
        }
    }

    /**
     * Zips the local file or folder of the entry at index into its backup and refreshes the etag
     * companion; an upload also needs a drive entry. Nothing happens when the local data is
     * missing or a folder lists no files.
     */
    private void backupFile(final boolean upload, final int index) {
        final BackupEntry backupEntry = this.activeEntries.get(index);
        String fallbackEtag = null;
        final File file = new File(this.activity.getExternalFilesDir(null), backupEntry.localPath);
        if (file.exists()) {
            final boolean directory = file.isDirectory();
            String[] files;
            if (directory) {
                // Only files that pass the entry's filter are zipped; baseDir below makes their
                // paths inside the zip relative to the folder.
                files = Utilities.Files.listFilesRecursive(file, false, backupEntry.filter);
            }
            else {
                files = new String[] { file.getAbsolutePath() };
            }
            if (files != null) {
                if (files.length > 0) {
                    final String progressMessage = "[BACKUP] Backing up data file(s) '" + file.getName() + "'...";
                    final File backupZip = new File(this.activity.getFilesDir().getPath(), backupEntry.drivePath);
                    // The zip is built in a .tmp file first, so a zipFiles call that returns false
                    // leaves the previous backup untouched.
                    final File tempZip = new File(this.activity.getFilesDir().getPath(), backupEntry.drivePath + ".tmp");
                    if (!backupZip.getParentFile().exists() && !backupZip.getParentFile().mkdirs()) {
                        final String errorMessage = "[BACKUP] Unable to create parent directories for: " + backupZip.getPath();
                    }
                    else {
                        File baseDir;
                        if (directory) {
                            baseDir = file;
                        }
                        else {
                            baseDir = null;
                        }
                        MessageDigest digest;
                        try {
                            digest = MessageDigest.getInstance("MD5");
                        }
                        catch (NoSuchAlgorithmException ex) {
                            ex.printStackTrace();
                            // Without MD5, a GMT timestamp is passed to zipFiles in place of a
                            // digest.
                            fallbackEtag = Utilities.GmtTimestamp.getTimestamp();
                            digest = null;
                        }
                        if (Utilities.Files.zipFiles(tempZip, files, baseDir, fallbackEtag, digest)) {
                            if (backupZip.exists() && !backupZip.delete()) {
                                final String errorMessage = "[BACKUP] Error deleting old backup file for " + backupEntry.drivePath;
                            }
                            if (!tempZip.renameTo(backupZip)) {
                                final String errorMessage = "[BACKUP] Error renaming temporary to backup file for " + backupEntry.drivePath;
                            }
                            // The zip comment holds the etag that zipFiles wrote. Storing it
                            // beside the local data marks that data as matching this backup, which
                            // syncEntry checks in mode 0.
                            final String zipComment = Utilities.Files.getZipComment(backupZip);
                            Utilities.Files.writeString(etagFile(file), zipComment);
                            if (upload && backupEntry.driveEntry != null) {
                                this.uploadFile(backupEntry);
                            }
                        }
                    }
                }
            }
        }
    }

    // Restores a local file or folder from its zip backup, or flags a conflict when both differ.
    private void syncEntry(final int index) {
        final BackupEntry backupEntry = this.activeEntries.get(index);
        // A .tmp left by an interrupted backupFile is removed first.
        final File tempZip = new File(this.activity.getFilesDir(), backupEntry.drivePath + ".tmp");
        if (tempZip.exists() && !tempZip.delete()) {
            final String message = "[BACKUP] Error deleting left over temporary file for " + backupEntry.drivePath;
        }
        String savedEtag = null;
        final File localFile = new File(this.activity.getExternalFilesDir(null), backupEntry.localPath);
        // A non-folder entry whose local path is a directory removes that directory first;
        // File.delete succeeds only on an empty directory.
        if (localFile.isDirectory() && !backupEntry.isFolder) {
            localFile.delete();
        }
        final File backupZip = new File(this.activity.getFilesDir(), backupEntry.drivePath);
        if (backupZip.exists()) {
            File targetDir;
            // A folder backup unzips into its own folder, while a single file unzips into its
            // parent because the zip holds the file itself.
            if (backupEntry.isFolder) {
                targetDir = localFile;
            }
            else {
                targetDir = localFile.getParentFile();
            }
            final boolean exists = localFile.exists();
            if (targetDir != null && (targetDir.exists() || targetDir.mkdirs())) {
                // The backup is restored without asking when local data is absent or is an empty
                // folder.
                boolean restore = !exists;
                if (!restore && localFile.isDirectory()) {
                    final String[] list = localFile.list();
                    if (list == null || list.length == 0) {
                        restore = true;
                    }
                }
                if (!restore) {
                    switch (this.syncMode) {
                        case 0: {
                            // Example: zip comment "abc" with companion "abc" means the data came
                            // from this zip or went into it, so nothing happens; a companion of
                            // "xyz", or none, flags a conflict. An empty comment means the zip
                            // carries no etag, so the zip is deleted and local data kept.
                            final String zipComment = Utilities.Files.getZipComment(backupZip);
                            final File etag = etagFile(localFile);
                            if (etag.exists()) {
                                savedEtag = Utilities.Files.readText(etag);
                            }
                            if (zipComment.compareTo("") == 0) {
                                backupZip.delete();
                                break;
                            }
                            if (savedEtag != null && savedEtag.compareTo(zipComment) == 0) {
                                break;
                            }
                            backupEntry.pendingUpload = true;
                            this.activeEntries.set(index, backupEntry);
                            this.conflictFound = true;
                            break;
                        }
                        case 1:
                            // Mode 1 wipes local data first so the unzip does not mix old files
                            // with restored ones.
                            Utilities.Files.deleteRecursively(localFile);
                            restore = true;
                            break;
                        // Any other mode keeps local data as it is.
                        default:
                            break;
                    }
                }
                if (restore) {
                    final String message = "[BACKUP] Restoring data file(s) from backup '" + localFile.getName() + "'...";
                    backupEntry.pendingUpload = false;
                    this.activeEntries.set(index, backupEntry);
                    // The etag companion marks the restored data as matching this backup.
                    if (Utilities.Files.unzip(backupZip, targetDir)) {
                        Utilities.Files.writeString(etagFile(localFile), Utilities.Files.getZipComment(backupZip));
                    }
                    return;
                }
            }
            else {
                final String message = "[BACKUP] Error restoring file: Unable to create target folder: " + localFile.getAbsolutePath();
            }
        }
    }

    /**
     * First makes sure the entry's drive folder exists, or the root for entries without a folder,
     * then retries itself from the continuation; the retry stops if the folder or root is still
     * missing. Once both exist, the zip is uploaded over the first matching document or into a new
     * one.
     */
    private void uploadFile(final BackupEntry entry) {
        Task<Void> pending;
        if (entry.driveEntry.folder != null && entry.driveEntry.folder.driveFolder == null) {
            pending = this.resolveFolder(entry.driveEntry.folder);
        }
        else if (this.getRootFolder() == null) {
            pending = this.connectRoot();
        }
        else {
            pending = null;
        }
        if (pending != null) {
            pending.continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(final Task<Void> task) {
                    if (entry.driveEntry.folder != null && entry.driveEntry.folder.driveFolder == null) {
                        final String message = "[BACKUP] Failed to create save folder: " + entry.driveEntry.folder.driveFolderName;
                        return null;
                    }
                    if (CloudSaveBackup.this.getRootFolder() == null) {
                        return null;
                    }
                    CloudSaveBackup.this.uploadFile(entry);
                    return null;
                }
            });
            return;
        }
        DriveBackend.Folder folder;
        if (entry.driveEntry.folder != null) {
            folder = entry.driveEntry.folder.driveFolder;
        }
        else {
            folder = this.getRootFolder();
        }
        String driveFolderName;
        if (entry.driveEntry.folder != null) {
            driveFolderName = entry.driveEntry.folder.driveFolderName;
        }
        else {
            driveFolderName = "";
        }
        // Looks the file up by name inside the folder; entries without a save folder search the
        // root with an empty folder name.
        folder.findFiles(driveFolderName, entry.driveEntry.path).addOnCompleteListener(new OnCompleteListener<ArrayList<DriveBackend.Document>>() {
            @Override
            public final void onComplete(final Task<ArrayList<DriveBackend.Document>> task) {
                // A failed lookup is handled like no match, so a new document is created below.
                final ArrayList<DriveBackend.Document> documents = task.isSuccessful() ? task.getResult() : null;
                final String zipComment = Utilities.Files.getZipComment(new File(CloudSaveBackup.this.activity.getFilesDir(), entry.drivePath));
                if (task.isSuccessful() && documents != null && documents.size() > 0) {
                    final String remoteEtag = documents.get(0).getEtag();
                    // Equal etags mean the drive already holds this exact zip.
                    if (remoteEtag != null && remoteEtag.compareTo(zipComment) == 0) {
                        final String message = "[BACKUP] Skipping upload of file because it is not out of date " + entry.driveEntry.path;
                        return;
                    }
                    final String message = "[BACKUP] Upload to google drive " + entry.driveEntry.path;
                    // The first match is reused and given the local zip's etag before the upload.
                    documents.get(0).setEtag(zipComment);
                    documents.get(0).upload(new DriveBackend.FileSource() {
                        @Override
                        public final File getFile() {
                            return new File(CloudSaveBackup.this.activity.getFilesDir(), entry.drivePath);
                        }

                        @Override
                        public final void writeTo(final OutputStream outputStream) {
                            readLocalFile(outputStream, entry);
                        }
                    });
                    return;
                }
                final String message = "[BACKUP] Upload new file to google drive " + entry.driveEntry.path;
                // The new document gets the zip's etag up front, so the next runSync or upload
                // treats it as current.
                CloudSaveBackup.this.cloudClient.createDocument(folder, entry.driveEntry.path, zipComment, driveFolderName).update(new DriveBackend.FileSource() {
                    @Override
                    public final File getFile() {
                        return new File(CloudSaveBackup.this.activity.getFilesDir(), entry.drivePath);
                    }

                    @Override
                    public final void writeTo(final OutputStream outputStream) {
                        readLocalFile(outputStream, entry);
                    }
                });
            }
        });
    }

    /**
     * The task can succeed with driveFolder still null, because getDriveFolder yields null for a
     * folder that could not be made valid; callers therefore test driveFolder, not the task.
     */
    private Task<Void> resolveFolder(final SaveFolder folder) {
        return this.getDriveFolder(folder.driveFolderName).continueWith(new Continuation<DriveBackend.Folder, Void>() {
            @Override
            public Void then(final Task<DriveBackend.Folder> task) {
                if (task.isSuccessful()) {
                    folder.driveFolder = task.getResult();
                }
                else {
                    final String message = "Unable to find or create: " + folder.driveFolderName;
                }
                return null;
            }
        });
    }

    /**
     * Download path for backends that write into a stream: the old zip is removed and a fresh
     * stream returned. On error the activity is finished and null returned.
     */
    private OutputStream openForWrite(final BackupEntry backupEntry) {
        final File file = new File(this.activity.getFilesDir(), backupEntry.drivePath);
        try {
            if (file.exists() && !file.delete()) {
                throw new FileNotFoundException(file.getPath());
            }
            if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                throw new FileNotFoundException();
            }
            return new FileOutputStream(file, false);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.activity.finish();
            return null;
        }
    }

    /**
     * Adds one entry for each file directly inside each registered save folder's local folder.
     * Subfolders and .etag companions are skipped, and a folder whose list returns null is passed
     * over.
     */
    private void scanSaveFolders() {
        for (final SaveFolder saveFolder : this.saveFolders.values()) {
            final String[] list = saveFolder.localFolder.list();
            if (list == null) {
                continue;
            }
            for (final String name : list) {
                if (!name.endsWith(".etag")) {
                    if (new File(saveFolder.localFolder, name).isDirectory()) {
                        continue;
                    }
                    createEntry(new FileEntry(name, saveFolder));
                }
            }
        }
    }

    // Returns true when a drive sync was started; the listener is then notified once it ends.
    private boolean runSync() {
        // Resolves the root first, then every save folder, rerunning itself after each step; each
        // early return of true means a callback will notify the listener, unless cancel() already
        // did. Then it lists drive files, downloads out-of-date ones, and resolves conflicts once
        // all downloads settle.
        if (!this.cloudClient.isReady()) {
            // Nothing was started, so the caller notifies the listener.
            return false;
        }
        if (this.getRootFolder() == null) {
            this.connectRoot().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public final void onComplete(final Task<Void> task) {
                    if ((CloudSaveBackup.this.getRootFolder() == null || !CloudSaveBackup.this.runSync()) && !CloudSaveBackup.this.cancelled && CloudSaveBackup.this.listener != null) {
                        CloudSaveBackup.this.listener.onSyncFinished();
                    }
                }
            });
            return true;
        }
        final ArrayList<Task<Void>> folderTasks = new ArrayList<>();
        // Missing folders are resolved in parallel; runSync reruns only after all settle and only
        // if every folder resolved, otherwise the pass ends.
        for (final SaveFolder saveFolder : this.saveFolders.values()) {
            if (saveFolder.driveFolder == null) {
                folderTasks.add(this.resolveFolder(saveFolder));
            }
        }
        if (folderTasks.size() > 0) {
            Tasks.whenAll(folderTasks).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public final void onComplete(final Task<Void> task) {
                    final Iterator<SaveFolder> iterator = CloudSaveBackup.this.saveFolders.values().iterator();
                    boolean allResolved = true;
                    while (iterator.hasNext()) {
                        if (iterator.next().driveFolder == null) {
                            allResolved = false;
                            break;
                        }
                    }
                    if ((!allResolved || !CloudSaveBackup.this.runSync()) && !CloudSaveBackup.this.cancelled && CloudSaveBackup.this.listener != null) {
                        CloudSaveBackup.this.listener.onSyncFinished();
                    }
                }
            });
            return true;
        }
        final ArrayList<Task<ArrayList<DriveBackend.Document>>> findTasks = new ArrayList<>();
        final ArrayList<Task<Void>> downloadTasks = new ArrayList<>();
        for (final BackupEntry entry : this.activeEntries) {
            if (entry.driveEntry != null) {
                // Registered file backups live in the drive root under their zip name; the found
                // document is kept on the entry for downloadEntry.
                findTasks.add(this.getRootFolder().findFiles("", entry.driveEntry.path).addOnCompleteListener(new OnCompleteListener<ArrayList<DriveBackend.Document>>() {
                    @Override
                    public final void onComplete(final Task<ArrayList<DriveBackend.Document>> task) {
                        final ArrayList<DriveBackend.Document> documents = task.isSuccessful() ? task.getResult() : null;
                        if (task.isSuccessful() && documents != null && documents.size() > 0) {
                            final DriveBackend.Document document = documents.get(0);
                            final String etag = document.getEtag();
                            entry.driveEntry.driveFile = document;
                            final File file = new File(CloudSaveBackup.this.activity.getFilesDir(), entry.drivePath);
                            String prefix;
                            // The download is skipped only when the local zip exists and its
                            // comment equals the drive etag; a document without an etag is always
                            // downloaded.
                            if (file.exists() && etag != null && Utilities.Files.getZipComment(file).compareTo(etag) == 0) {
                                prefix = "[BACKUP] Skipping download of file because it is not out of date ";
                            }
                            else {
                                downloadTasks.add(downloadEntry(entry));
                                prefix = "[BACKUP] Downloading file because it is out of date ";
                            }
                            final String message = prefix + entry.driveEntry.path;
                            // Only the first match is kept, and the others are deleted from the
                            // drive.
                            if (documents.size() > 1) {
                                for (int i = 1; i < documents.size(); ++i) {
                                    final String duplicateMessage = "[BACKUP] Deleting Duplicate " + document.getName();
                                    documents.get(i).delete();
                                }
                            }
                        }
                    }
                }));
            }
        }
        for (final SaveFolder saveFolder : this.saveFolders.values()) {
            if (saveFolder.driveFolder != null) {
                // Each save folder is listed in full, and every usable drive file becomes a new
                // entry through createEntry, so drive files with no local copy also get restored.
                findTasks.add(saveFolder.driveFolder.findFiles(saveFolder.driveFolderName, null).addOnCompleteListener(new OnCompleteListener<ArrayList<DriveBackend.Document>>() {
                    @Override
                    public final void onComplete(final Task<ArrayList<DriveBackend.Document>> task) {
                        final ArrayList<DriveBackend.Document> documents = task.isSuccessful() ? task.getResult() : null;
                        if (task.isSuccessful() && documents != null) {
                            final ArrayList<String> names = new ArrayList<String>();
                            for (int i = 0; i < documents.size(); ++i) {
                                final DriveBackend.Document document = documents.get(i);
                                if (!isPlainFileName(document.getName())) {
                                    continue;
                                }
                                // A later document with an already seen name is deleted; the first
                                // one listed wins.
                                if (names.contains(document.getName())) {
                                    final String message = "[BACKUP] Deleting Duplicate " + document.getName();
                                    document.delete();
                                }
                                else {
                                    names.add(document.getName());
                                    final BackupEntry newEntry = CloudSaveBackup.this.createEntry(new FileEntry(document.getName(), saveFolder, document));
                                    final String etag = document.getEtag();
                                    final File file = new File(CloudSaveBackup.this.activity.getFilesDir(), newEntry.drivePath);
                                    if (file.exists() && etag != null && Utilities.Files.getZipComment(file).compareTo(etag) == 0) {
                                        final String message = "[BACKUP] Skipping download of file because it is not out of date " + newEntry.driveEntry.path;
                                    }
                                    else {
                                        downloadTasks.add(downloadEntry(newEntry));
                                    }
                                }
                            }
                        }
                    }
                }));
            }
        }
        // downloadTasks is filled inside the find callbacks, so it is only read after all of findTasks
        // completes.
        Tasks.whenAll(findTasks).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(final Task<Void> task) {
                // whenAll settles even when a lookup fails, so the conflict check still runs for
                // any pass that was not cancelled.
                if (downloadTasks.size() > 0) {
                    Tasks.whenAll(downloadTasks).continueWith(new Continuation<Void, Void>() {
                        @Override
                        public Void then(final Task<Void> downloads) {
                            if (!CloudSaveBackup.this.cancelled) {
                                // Every entry is now checked or restored, including those added
                                // from save folders. On a conflict the dialog takes over, and its
                                // answer notifies the listener through applyMode.
                                CloudSaveBackup.this.resolveConflicts(true);
                                if (!CloudSaveBackup.this.conflictFound && CloudSaveBackup.this.listener != null) {
                                    CloudSaveBackup.this.listener.onSyncFinished();
                                }
                            }
                            return null;
                        }
                    });
                }
                else if (!CloudSaveBackup.this.cancelled) {
                    CloudSaveBackup.this.resolveConflicts(true);
                    if (!CloudSaveBackup.this.conflictFound && CloudSaveBackup.this.listener != null) {
                        CloudSaveBackup.this.listener.onSyncFinished();
                    }
                }
                return null;
            }
        });
        return true;
    }

    private DriveBackend.Folder getRootFolder() {
        return this.driveRoot;
    }

    private Task<Void> connectRoot() {
        // The root is a top-level folder named after the package. driveRoot is set only if
        // ensureExists leaves the folder valid and otherwise stays null, so callers try again
        // later.
        final DriveBackend.Folder folder = this.cloudClient.createFolder(null, this.packageName);
        return folder.ensureExists().continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(final Task<Void> task) {
                if (folder.isValid()) {
                    driveRoot = folder;
                }
                return null;
            }
        });
    }

    private Task<DriveBackend.Folder> getDriveFolder(final String name) {
        // Without a root, this connects first and then recurses; if connecting fails, the task
        // completes with a null folder instead of failing.
        if (this.driveRoot == null) {
            return this.connectRoot().continueWithTask(new Continuation<Void, Task<DriveBackend.Folder>>() {
                @Override
                public Task<DriveBackend.Folder> then(final Task<Void> task) {
                    if (driveRoot != null) {
                        return getDriveFolder(name);
                    }
                    return Tasks.call(new Callable<DriveBackend.Folder>() {
                        @Override
                        public final DriveBackend.Folder call() {
                            return null;
                        }
                    });
                }
            });
        }
        final DriveBackend.Folder folder = this.cloudClient.createFolder(this.driveRoot, name);
        return folder.ensureExists().continueWith(new Continuation<Void, DriveBackend.Folder>() {
            @Override
            public DriveBackend.Folder then(final Task<Void> task) {
                // An invalid folder also gives a successful task, with a null result.
                if (folder.isValid()) {
                    return folder;
                }
                return null;
            }
        });
    }

    /**
     * Notifies the listener at once; running tasks go on, but they check cancelled before
     * resolving conflicts or notifying again.
     */
    public final void cancel() {
        this.cancelled = true;
        if (this.listener != null) {
            this.listener.onSyncFinished();
        }
    }

    /**
     * The save folder's local data lives in feral_app_support/<key> under the external files
     * directory; runSync or uploadFile resolves its drive folder later.
     */
    public final void registerSaveFolder(final String key, final String driveFolderName) {
        this.hasCloudFolders = true;
        this.saveFolders.put(driveFolderName, new SaveFolder(key, driveFolderName, this.activity.getExternalFilesDir(null)));
    }

    public final void registerFileBackup(final String localName, final String backupName, final FileFilter fileFilter) {
        this.hasCloudFolders = true;
        final String zipName = backupName + ".zip";
        // Example: localName "options" with backupName "prefs" backs up the whole folder
        // feral_app_support/options into feral_drive/prefs.zip, which is stored in the drive root
        // as "prefs.zip" because its FileEntry has no save folder.
        this.fileBackups.add(new BackupEntry("feral_drive/" + zipName, "feral_app_support/" + localName, true, fileFilter, new FileEntry(zipName, null)));
    }

    /**
     * Restores local data from existing backups; then, if the drive client is ready and no
     * conflict is pending, it downloads newer zips through runSync. This method notifies the
     * listener only when no drive sync was started and no conflict is pending.
     */
    public final void syncAll() {
        synchronized (CloudSaveBackup.LOCK) {
            this.activeEntries.clear();
            // The local pass covers only registered file backups; runSync adds save-folder entries
            // later.
            this.activeEntries.addAll(this.fileBackups);
            this.syncMode = 0;
            this.driveSyncStarted = false;
            this.cancelled = false;
            this.resolveConflicts(false);
            if (!this.cancelled) {
                boolean syncRunning = false;
                if (!this.conflictFound && !this.driveSyncStarted && this.cloudClient.isReady()) {
                    this.driveSyncStarted = true;
                    // The drive pass restarts from the file backups that have a drive entry, and
                    // runSync appends save-folder entries.
                    this.activeEntries.clear();
                    for (final BackupEntry backupEntry : this.fileBackups) {
                        if (backupEntry.driveEntry == null) {
                            continue;
                        }
                        this.activeEntries.add(backupEntry);
                    }
                    syncRunning = this.runSync();
                }
                if (!this.conflictFound && !syncRunning && this.listener != null) {
                    this.listener.onSyncFinished();
                }
            }
        }
    }

    /**
     * Zips local data into backups and uploads them when the drive client is ready.
     */
    public final void backupAll() {
        synchronized (CloudSaveBackup.LOCK) {
            // The list is rebuilt on each call, so save-folder entries from an earlier pass are
            // replaced by a fresh scan.
            this.activeEntries.clear();
            this.activeEntries.addAll(this.fileBackups);
            final boolean ready = this.cloudClient.isReady();
            // Save folders are scanned only when the drive is ready; otherwise only registered
            // file backups are zipped, locally and without upload.
            if (ready) {
                this.scanSaveFolders();
            }
            for (int i = 0; i < this.activeEntries.size(); ++i) {
                this.backupFile(ready, i);
            }
        }
    }

    /**
     * True once either register method has been called.
     */
    public final boolean hasSaveFolders() {
        return this.hasCloudFolders;
    }

    public final boolean hasBackupEntries() {
        return !this.fileBackups.isEmpty() || this.hasCloudFolders;
    }

    @Override
    public final boolean onDialogResult(final FeralCommonDialog feralCommonDialog, final int buttonNumber, final int result, final Object[] extras) {
        synchronized (CloudSaveBackup.LOCK) {
            if (!this.cancelled) {
                int mode = 2;
                // Result 1 comes from the sync button and restores from the backup; any other
                // result, such as 2 from the keep button, keeps local data.
                if (result == 1) {
                    mode = 1;
                }
                this.applyMode(mode);
            }
            return false;
        }
    }

    /**
     * One backup unit: local data at localPath under the external files directory, zipped to
     * drivePath under the internal files directory.
     */
    private static final class BackupEntry
    {
        FileEntry driveEntry;
        String drivePath;
        FileFilter filter;
        /**
         * True unzips into localPath itself; false unzips into its parent.
         */
        boolean isFolder;
        String localPath;
        /**
         * Set when syncEntry finds that local data and its backup differ; cleared on restore.
         */
        boolean pendingUpload;

        BackupEntry(final String drivePath, final String localPath, final boolean isFolder, final FileFilter filter, final FileEntry driveEntry) {
            this.drivePath = drivePath;
            this.localPath = localPath;
            this.isFolder = isFolder;
            this.filter = filter;
            this.pendingUpload = false;
            this.driveEntry = driveEntry;
        }
    }

    private static final class FileEntry
    {
        /**
         * Drive document found for this entry by runSync; null until then.
         */
        DriveBackend.Document driveFile;
        SaveFolder folder;
        /**
         * Name of the drive document; remotePath, which both constructors set to the same value,
         * builds the local path.
         */
        String path;
        String remotePath;

        FileEntry(final String path, final SaveFolder folder) {
            this.path = path;
            this.folder = folder;
            this.remotePath = path;
            this.driveFile = null;
        }

        FileEntry(final String path, final SaveFolder folder, final DriveBackend.Document driveFile) {
            this.path = path;
            this.folder = folder;
            this.remotePath = path;
            this.driveFile = driveFile;
        }
    }

    private static final class SaveFolder
    {
        /**
         * Null until resolveFolder gets a valid drive folder.
         */
        DriveBackend.Folder driveFolder;
        String driveFolderName;
        File localFolder;
        String key;

        SaveFolder(final String key, final String driveFolderName, final File parent) {
            this.key = key;
            this.driveFolderName = driveFolderName;
            this.localFolder = new File(parent, "feral_app_support/" + key);
            this.driveFolder = null;
        }
    }
}
