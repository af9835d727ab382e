// Stand-in for com.google.android.gms.drive.DriveContents (legacy Google Drive Android API): the
// content read from a file, or the content written for a new one.
package com.google.android.gms.drive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    private final byte[] content;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    DriveContents(byte[] content) {
        this.content = content;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(content != null ? content : new byte[0]);
    }

    public OutputStream getOutputStream() {
        return output;
    }

    byte[] written() {
        return output.toByteArray();
    }
}
