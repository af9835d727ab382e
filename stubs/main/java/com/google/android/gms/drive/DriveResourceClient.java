// Stand-in for com.google.android.gms.drive.DriveResourceClient (legacy Google Drive Android API),
// written from its callers. Calls run one at a time on a worker thread over the account's store
// (DriveStore) and fail with an ApiException while that account is not signed in with SCOPE_FILE.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DriveResourceClient {
    private static final Executor WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "drive-standin");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Context context;
    private final String email;
    private final DriveStore store;

    DriveResourceClient(Context context, String email) {
        this.context = context;
        this.email = email;
        this.store = new DriveStore(context, email);
    }

    private <T> Task<T> run(final Callable<T> work) {
        return Tasks.call(WORKER, new Callable<T>() {
            @Override
            public T call() throws Exception {
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
                if (account == null || !account.getAccount().name.equals(email) || !GoogleSignIn.hasPermissions(account, Drive.SCOPE_FILE)) {
                    throw new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_REQUIRED));
                }
                return work.call();
            }
        });
    }

    public Task<DriveFolder> getRootFolder() {
        return run(new Callable<DriveFolder>() {
            @Override
            public DriveFolder call() {
                return new DriveId(DriveStore.ROOT_ID).asDriveFolder();
            }
        });
    }

    public Task<MetadataBuffer> listChildren(final DriveFolder folder) {
        return run(new Callable<MetadataBuffer>() {
            @Override
            public MetadataBuffer call() throws Exception {
                return new MetadataBuffer(store.children(folder.getDriveId().getResourceId()));
            }
        });
    }

    public Task<DriveFolder> createFolder(final DriveFolder parent, final MetadataChangeSet changeSet) {
        return run(new Callable<DriveFolder>() {
            @Override
            public DriveFolder call() throws Exception {
                String parentId = (parent != null) ? parent.getDriveId().getResourceId() : null;
                return new DriveId(store.create(parentId, changeSet, DriveFolder.MIME_TYPE, null)).asDriveFolder();
            }
        });
    }

    public Task<DriveContents> createContents() {
        // This completes at once, even with nobody signed in; Play services creates the contents
        // through the service, and that call can fail.
        return Tasks.forResult(new DriveContents(null));
    }

    // Stores what was written to the contents' output stream as the new file's content.
    public Task<DriveFile> createFile(final DriveFolder parent, final MetadataChangeSet changeSet, final DriveContents contents) {
        return run(new Callable<DriveFile>() {
            @Override
            public DriveFile call() throws Exception {
                String parentId = (parent != null) ? parent.getDriveId().getResourceId() : null;
                return new DriveId(store.create(parentId, changeSet, changeSet.mimeType, contents.written())).asDriveFile();
            }
        });
    }

    // The stand-in opens files for reading only (DriveFile.MODE_READ_ONLY).
    public Task<DriveContents> openFile(final DriveFile file, int openMode) {
        return run(new Callable<DriveContents>() {
            @Override
            public DriveContents call() throws Exception {
                return new DriveContents(store.content(file.getDriveId().getResourceId()));
            }
        });
    }

    public Task<Void> discardContents(DriveContents contents) {
        // This does nothing here, so the contents stay usable; Play services closes them, and they
        // must not be used afterwards.
        return Tasks.forResult(null);
    }

    public Task<Void> delete(final DriveResource resource) {
        return run(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                store.delete(resource.getDriveId().getResourceId());
                return null;
            }
        });
    }

    public Task<Void> setParents(final DriveResource resource, final Set<DriveId> parentIds) {
        return run(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                store.setParents(resource.getDriveId().getResourceId(), parentIds);
                return null;
            }
        });
    }
}
