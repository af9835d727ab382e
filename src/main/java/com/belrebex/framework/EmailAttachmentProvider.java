/*
 * Gives files content URIs through the FileProvider whose authority is the package name plus
 * ".FileProvider", and supplies the cache folder for e-mail attachments.
 */
package com.belrebex.framework;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public final class EmailAttachmentProvider extends FileProvider
{
    public static Uri getUri(final Context context, final File file) {
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", file);
    }

    public static File getAttachmentDir(final Context context, final int type) {
        File dir = null;
        switch (type) {
            default: {
                break;
            }
            // Only type 0 has a folder, and any other type returns null; the folder is created
            // when it is missing.
            case 0: {
                dir = new File(context.getCacheDir(), "email_attachments");
                break;
            }
        }
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            final String message = "Error creating e-mail attachment folder: " + dir.getAbsolutePath();
        }
        return dir;
    }
}
