/*
 * Static helpers for an Android app: file upkeep (rotating temp files, recursive delete, reading
 * and writing text), zip packing and unpacking, a GMT timestamp, a tagged value holder, an input
 * filter, an integer check, a counter, a conditional HTTP download and HTML-to-text conversion.
 * Unzipping calls the private isInsideDirectory check to keep entries under the output directory,
 * and bytesToKilobytes sizes figures for both zip methods. zipFiles can put a hex digest of all
 * input bytes at the start of the archive comment, and getZipComment reads that comment back.
 * downloadIfModified keeps the server's ETag in a sidecar file through Files.readText and
 * Files.writeString. The only shared mutable state is the static counter.
 */
package com.belrebex.framework;

import android.support.annotation.Keep;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

import com.google.android.gms.common.annotation.KeepName;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@KeepName
public final class Utilities
{
    /**
     * Process-wide counter behind incrementCounter. Because that method pre-increments, the first
     * call returns 1, and a call past Integer.MAX_VALUE wraps to a negative value.
     */
    private static int counter;

    public static final class Files
    {
        /**
         * Removes the oldest files whose names match prefix and suffix, then creates a new one, so
         * at most keepMaxNumberOfFiles matching files remain. For example, with 5 matches and a
         * limit of 3, the loop deletes 5 - 3 + 1 = 3 files and the new file makes 3. With 2
         * matches and a limit of 3 the bound is 0, so nothing is deleted. A limit of zero or less
         * skips cleanup entirely.
         */
        public static File createTempFileKeepingLatest(String prefix, String suffix, File dir, int keepMaxNumberOfFiles) throws IOException
        {
            // Deletes any files from previous runs (except the latest N ones)
            if (keepMaxNumberOfFiles > 0) {
                // list() returns null when dir is not a directory or cannot be read, so cleanup is
                // skipped and only file creation is attempted.
                String[] previousFiles = dir.list();
                if (previousFiles != null) {
                    List<File> matchedFiles = new ArrayList<>(previousFiles.length);
                    for (String file : previousFiles) {
                        // File.createTempFile names files as prefix + generated part + suffix, so
                        // files made by earlier calls with the same arguments match here.
                        if (file.startsWith(prefix) && file.endsWith(suffix)) {
                            matchedFiles.add(new File(dir, file));
                        }
                    }

                    Collections.sort(matchedFiles, new Comparator<File>() {
                        private int compareLastModified(File lhs, File rhs)
                        {
                            // Reducing the long difference to its sign avoids the truncation that
                            // casting it to int could cause. The sort is ascending, so the oldest
                            // file comes first.
                            long difference = lhs.lastModified() - rhs.lastModified();
                            return (difference > 0) ? +1 : ((difference < 0) ? -1 : 0);
                        }

                        @Override
                        public final int compare(File lhs, File rhs)
                        {
                            return compareLastModified(lhs, rhs);
                        }
                    });

                    // Deletion starts at index 0, the oldest file. A failed delete leaves that
                    // file in place and the loop goes on with the next one.
                    for (int count = 0; count < (matchedFiles.size() - keepMaxNumberOfFiles + 1); ++count) {
                        File fileToDelete = matchedFiles.get(count);
                        if (!fileToDelete.delete()) {
                            String errorMessage = "[Utilities] Error deleting old temporary file '" + fileToDelete.getName() + "' in: " + dir.getAbsolutePath();
                        }
                    }
                }
            }
            // Create new file for current run
            return File.createTempFile(prefix, suffix, dir);
        }

        /**
         * Deletes depth-first: each child is removed before its parent directory. On a path that
         * does not exist, isDirectory is false and the final delete returns false without an
         * error.
         */
        public static void deleteRecursively(File file)
        {
            if (file.isDirectory()) {
                String[] files = file.list();
                if (files != null) {
                    for (String f : files) {
                        File target = new File(file, f);
                        if (target.isDirectory()) {
                            deleteRecursively(target);
                        } else {
                            if (!target.delete()) {
                                String errorMessage = "[Utilities] Error deleting file: " + target.getAbsolutePath();
                            }
                        }
                    }
                }
            }
            // Runs after the children are gone, because File.delete only removes empty
            // directories. Its result is not checked.
            file.delete();
        }

        public static void writeString(File file, String string)
        {
            // Truncates any existing content. getBytes uses the platform default charset. An
            // IOException is printed and not rethrown.
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(string.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns true only when the whole archive stream is read without an IOException. Entries
         * outside the output directory and failed directory creations do not clear the flag. A
         * parent directory that could not be created makes the FileOutputStream below throw, and
         * that aborts the method with false.
         */
        public static boolean unzip(File file, File outputDirectory)
        {
            // Make sure the output directory exists
            if (!outputDirectory.exists() && !outputDirectory.mkdirs()) {
                return false;
            }

            String startMessage = "[Utilities] Start processing zip file '" + file.getAbsolutePath() + "'...";
            // Set only after the loop finishes, so any exception thrown inside it leaves the
            // result false.
            boolean unzipCorrectly = false;
            try (FileInputStream fIn = new FileInputStream(file);
                 BufferedInputStream bIn = new BufferedInputStream(fIn);
                 ZipInputStream zIn = new ZipInputStream(bIn)) {
                ZipEntry ze;
                byte[] buff = new byte[1024];
                while ((ze = zIn.getNextEntry()) != null) {
                    // Entry names come from the archive and may hold ".." segments, so the
                    // resolved path is checked before anything is written.
                    File unzipFile = new File(outputDirectory, ze.getName());
                    if (!isInsideDirectory(unzipFile, outputDirectory)) {
                        String errorMessage = "[Utilities] Error unzipping: Entry is outside the output directory: " + ze.getName();
                        // Skipping without reading is enough: the next getNextEntry call moves
                        // past the unread data of this entry.
                        continue;
                    }
                    if (ze.isDirectory()) {
                        // mkdirs also returns false when the directory already exists, for example
                        // after a file entry created it as a parent, so that case reaches this
                        // branch as well.
                        if (!unzipFile.mkdirs()) {
                            String errorMessage = "[Utilities] Error unzipping: Creating directory failed: " + ze.getName();
                        }
                        continue;
                    }

                    // Creates folder for file
                    File unzipFileParent = unzipFile.getParentFile();
                    // Archives may list a file before its directory, or have no directory entries
                    // at all, so parents are created on demand.
                    if (unzipFileParent != null && !unzipFileParent.exists()) {
                        if (!unzipFileParent.mkdirs()) {
                            String errorMessage = "[Utilities] Error unzipping: Creating directory failed: " + ze.getName();
                        }
                    }

                    if (unzipFile.exists()) {
                        if (!unzipFile.delete()) {
                            String errorMessage = "[Utilities] Output target file already exists, and cannot be deleted: " + unzipFile.getPath();
                        }
                    }

                    // Write file
                    String entryMessage = "[Utilities] \tUnzipping file '" + ze.getName() + "' (" + Long.toString(bytesToKilobytes(ze.getSize())) +" Kb)...";
                    try (FileOutputStream fOut = new FileOutputStream(unzipFile)) {
                        int writtenBytes;
                        // read returns -1 at the end of the entry, which stops the loop. With a
                        // non-empty buffer, 0 is not returned before then.
                        while ((writtenBytes = zIn.read(buff)) > 0) {
                            fOut.write(buff, 0, writtenBytes);
                        }
                    }
                    zIn.closeEntry();
                    // Set after fOut is closed, since writing would otherwise move the
                    // modification time again.
                    unzipFile.setLastModified(ze.getTime());
                }

                unzipCorrectly = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return unzipCorrectly;
        }

        /**
         * Walks the tree breadth-first with a queue of paths relative to directory, joined with
         * "/", and returns only non-directory entries. Hidden entries and entries rejected by
         * fileFilter are dropped. A directory that is hidden or rejected is never descended into,
         * so a filter must accept directories to reach their contents. The result is null, not an
         * empty array, when no file qualifies.
         */
        public static String[] listFilesRecursive(File directory, boolean fullPath, FileFilter fileFilter)
        {
            List<String> list = new ArrayList<>();

            String[] files = directory.list();
            if (files != null) {
                Queue<String> queue = new ArrayDeque<>(Arrays.asList(files));

                // With fullPath, each result is the absolute directory path + "/" + the relative
                // path. Otherwise results stay relative, e.g. "sub/a.txt".
                String prefix = fullPath ? directory.getAbsolutePath() + "/" : "";
                while (!queue.isEmpty()) {
                    String relativePath = queue.remove();
                    File file = new File(directory, relativePath);
                    if (!file.isHidden() && (fileFilter == null || fileFilter.accept(file))) {
                        if (file.isDirectory()) {
                            String[] subFiles = file.list();
                            if (subFiles != null) {
                                for (String f : subFiles) {
                                    queue.add(relativePath + "/" + f);
                                }
                            }
                        } else {
                            list.add(prefix + relativePath);
                        }
                    }
                }
            }

            if (list.size() > 0) {
                return list.toArray(new String[0]);
            }
            return null;
        }

        /**
         * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
         * separator stops "/out" from accepting "/output/x" while still accepting "/out/x" and
         * "/out" itself.
         */
        private static boolean isInsideDirectory(File file, File directory) throws IOException
        {
            String directoryPath = directory.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = directoryPath.endsWith(File.separator) ? directoryPath : directoryPath + File.separator;
            return filePath.equals(directoryPath) || filePath.startsWith(prefix);
        }

        private static long bytesToKilobytes(long bytes)
        {
            // Rounds up: 1 byte gives 1, 1024 gives 1 and 1025 gives 2. An unknown zip entry size
            // of -1 gives 0.
            return (long)Math.ceil(bytes/1024.0);
        }

        /**
         * Returns the zip's comment, or "" if the file cannot be opened as a zip or the
         * archive has no comment.
         */
        public static String getZipComment(File file)
        {
            String debugMessage = "[Utilities] Getting comment for zip: " + file.getAbsolutePath();
            String comment = "";
            try (ZipFile zipFile = new ZipFile(file)) {
                comment = zipFile.getComment();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // ZipFile.getComment returns null when the archive has no comment, and that null is
            // turned into "".
            return comment == null ? "" : comment;
        }

        public static String readText(File file)
        {
            String text = null;
            try (FileInputStream s = new FileInputStream(file)) {
                // The buffer size is taken from file.length() before reading and cast to int. One
                // read call fills it, and only the bytes that call returns become text, decoded
                // with the default charset. On an IOException the result is null.
                int length = (int)file.length();
                byte[] data = new byte[length];

                length = s.read(data);
                text = new String(data, 0, length);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return text;
        }

        /**
         * With relativeFilesBaseDir, each path is resolved against it and kept as the entry name,
         * so subfolders stay in the archive. Without it, each entry is named by the file name
         * only, so two files with the same name collide. An empty filePaths array returns false
         * and creates no file. Unreadable files are skipped silently. When messageDigest is given,
         * it covers the bytes of all zipped files together, in order, not one digest per file.
         */
        @Keep
        public static boolean zipFiles(File file, String[] filePaths, File relativeFilesBaseDir, String zipComment, MessageDigest messageDigest)
        {
            boolean filesZippedCorrectly = false;
            if (filePaths.length > 0) {
                String startMessage = "[Utilities] Start zipping file '" + file.getAbsolutePath() + "'...";
                try {
                    // The streams are not opened in try-with-resources so that the finally block
                    // can set the comment before closing. ZipOutputStream writes the comment into
                    // the end record when it finishes.
                    FileOutputStream fOut = new FileOutputStream(file);
                    BufferedOutputStream bOut = new BufferedOutputStream(fOut);
                    ZipOutputStream zOut = new ZipOutputStream(bOut);
                    try {
                        byte[] buff = new byte[1024];
                        for (String filePath : filePaths) {
                            File inputFile;
                            if (relativeFilesBaseDir != null) {
                                inputFile = new File(relativeFilesBaseDir, filePath);
                            } else {
                                inputFile = new File(filePath);
                                filePath = inputFile.getName();
                            }

                            if (inputFile.canRead()) {
                                String entryMessage = "[Utilities] \tZipping file '" + filePath + "' (" + Long.toString(bytesToKilobytes(inputFile.length())) + " Kb)...";
                                try {
                                    ZipEntry zipEntry = new ZipEntry(filePath);
                                    zipEntry.setTime(inputFile.lastModified());
                                    zOut.putNextEntry(zipEntry);

                                    // Wrapping in DigestInputStream feeds every byte read here
                                    // into messageDigest as it is copied.
                                    InputStream inputStream = new FileInputStream(inputFile);
                                    if (messageDigest != null) {
                                        inputStream = new DigestInputStream(inputStream, messageDigest);
                                    }

                                    int writtenBytes;
                                    while ((writtenBytes = inputStream.read(buff)) > 0) {
                                        zOut.write(buff, 0, writtenBytes);
                                    }
                                    inputStream.close();

                                    zOut.closeEntry();
                                } catch (ZipException e) {
                                    String errorMessage = "[Utilities] \tERROR: " + e.toString();
                                }
                            }
                        }

                        // Still true when some files were skipped as unreadable or because of a
                        // ZipException.
                        filesZippedCorrectly = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (messageDigest != null) {
                            // Runs in finally, so the comment is set even after a failure.
                            // digest() also resets messageDigest for its next use.
                            byte[] digest = messageDigest.digest();

                            // Two lowercase hex characters per byte, so a 16-byte MD5 digest gives 32
                            // characters.
                            StringBuilder hexString = new StringBuilder(digest.length * 2);
                            for (byte b : digest) {
                                hexString.append(String.format("%02x", b));
                            }
                            String hashString = hexString.toString().toLowerCase();

                            boolean hasComment = zipComment != null && !zipComment.isEmpty();
                            // The layout is the hex digest, three newlines, then the caller's
                            // comment. For example, digest "ab12…" and comment "v2" give
                            // "ab12…\n\n\nv2".
                            String finalComment = hasComment ? hashString + "\n\n\n" + zipComment : hashString;
                            zOut.setComment(finalComment);
                        } else if (zipComment != null && !zipComment.isEmpty()){
                            zOut.setComment(zipComment);
                        }

                        // Closing zOut finishes the archive and closes the wrapped streams. The
                        // later close calls on the same chain have no further effect.
                        zOut.close();
                        bOut.close();
                        fOut.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (filesZippedCorrectly) {
                    String logEntry = "[Utilities] DriveFile(s) zipped; Compressed file size: " + Long.toString(bytesToKilobytes(file.length())) + " Kb";
                }
            }
            return filesZippedCorrectly;
        }
    }

    public static final class GmtTimestamp
    {
        /**
         * A new SimpleDateFormat is built on each call because instances are not thread-safe.
         * "SSSS" zero-pads the milliseconds to four digits, so 789 ms prints as "0789", e.g.
         * "2020-01-02 03:04:05.0789".
         */
        public static String getTimestamp()
        {
            SimpleDateFormat timestampFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS");
            timestampFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            return timestampFormatter.format(new Date());
        }
    }

    /**
     * Tagged union: mType says which public field holds the value, and nothing keeps the two
     * consistent. Numeric getters convert between integer and float. A type with no conversion
     * gives false, 0, 0.0 or null.
     */
    @Keep
    public static class VariantData
    {
        public static final int TYPE_UNKNOWN = -1;
        public static final int TYPE_INTEGER = 0;
        public static final int TYPE_FLOAT = 1;
        public static final int TYPE_STRING = 2;
        public static final int TYPE_BINARY = 3;

        public int mType;
        public int mInt;
        public double mFloat;
        public String mString;
        public byte[] mBinary;

        public VariantData(int type)
        {
            mType = type;
        }

        public boolean getBoolean()
        {
            switch (mType) {
                case TYPE_INTEGER:
                    return mInt != 0;
                case TYPE_FLOAT:
                    // NaN also counts as true, because NaN != 0.0 holds.
                    return mFloat != 0.0;
                default:
                    String errorMessage = "Invalid VariantData type for boolean: " + Integer.toString(mType);
                    return false;
            }
        }

        public int getInteger()
        {
            switch (mType) {
                case TYPE_INTEGER:
                    return mInt;
                case TYPE_FLOAT:
                    // Math.round rounds halves toward positive infinity, so 2.5 gives 3 and -2.5
                    // gives -2. The long result is cast to int, which wraps values outside the int
                    // range.
                    return (int)Math.round(mFloat);
                default:
                    String errorMessage = "Invalid VariantData type for integer: " + Integer.toString(mType);
                    return 0;
            }
        }

        public double getFloat()
        {
            switch (mType) {
                case TYPE_INTEGER:
                    return mInt;
                case TYPE_FLOAT:
                    return mFloat;
                case TYPE_STRING:
                    // Parsed at float precision and then widened, so "0.1" yields
                    // 0.10000000149011612. Unparsable text throws NumberFormatException.
                    return Float.valueOf(mString);
                default:
                    String errorMessage = "Invalid VariantData type for float: " + Integer.toString(mType);
                    return 0.0;
            }
        }

        public String getString()
        {
            switch (mType) {
                case TYPE_STRING:
                    return mString;
                default:
                    String errorMessage = "Invalid VariantData type for string: " + Integer.toString(mType);
                    return null;
            }
        }

        public byte[] getBinary()
        {
            switch (mType) {
                case TYPE_BINARY:
                    return mBinary;
                default:
                    String errorMessage = "Invalid VariantData type for binary: " + Integer.toString(mType);
                    return null;
            }
        }

        public boolean isValid()
        {
            // Only TYPE_UNKNOWN counts as invalid. Other undefined type codes pass here but print
            // as "<unknown>" in toString.
            return (mType != TYPE_UNKNOWN);
        }

        @Override
        public String toString()
        {
            switch (mType) {
                case TYPE_INTEGER:
                    return (Integer.toString(mInt) + " (I)");
                case TYPE_FLOAT:
                    return (Double.toString(mFloat) + " (F)");
                case TYPE_STRING:
                    return mString;
                case TYPE_BINARY:
                    return "<binary>";
                case TYPE_UNKNOWN:
                    return "<invalid>";
                default:
                    return "<unknown>";
            }
        }
    }

    /**
     * Following the InputFilter contract, it returns null to accept the typed text as is, or a
     * replacement for source[start, end).
     */
    public static final class CaseFilteringInputFilter implements InputFilter
    {
        private boolean upperCase;

        public CaseFilteringInputFilter(int inputType)
        {
            // Upper-casing applies only when the editor's input type carries the cap-characters
            // flag.
            upperCase = ((inputType & EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0);
        }

        @Override
        public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            StringBuilder filtered = new StringBuilder(end - start);
            boolean modified = false;
            for (int i = start; i < end; ++i) {
                char c = source.charAt(i);
                int t = Character.getType(c);
                // Each surrogate half and each OTHER_SYMBOL character becomes '_', so an emoji
                // stored as a surrogate pair turns into "__".
                if (t != Character.SURROGATE && t != Character.OTHER_SYMBOL) {
                    if (upperCase) {
                        c = Character.toUpperCase(c);
                        // Set for every kept character in upper-case mode, even one already upper
                        // case, so that mode always returns a replacement.
                        modified = true;
                    }
                    filtered.append(c);
                } else {
                    filtered.append('_');
                    modified = true;
                }
            }

            // Spans such as an input method's composing marks are copied onto the replacement so
            // they are not lost. This works because the replacement has the same length as the
            // source range.
            if (modified && source instanceof Spanned) {
                SpannableString modifiedString = new SpannableString(filtered);
                TextUtils.copySpansFrom((Spanned)source, start, end, null, modifiedString, 0);
                return modifiedString;
            } else {
                // Returning null keeps the source text unchanged
                return modified ? filtered : null;
            }
        }
    }

    /**
     * Accepts an optional leading minus and at least one digit, with no plus sign or spaces. Digit
     * strings too long for an int, such as "99999999999", still match.
     */
    private static final Pattern integerPattern = Pattern.compile("^-?[0-9]+$");

    public static boolean isInteger(String input)
    {
        return integerPattern.matcher(input).matches();
    }

    public static int incrementCounter()
    {
        return ++counter;
    }

    /**
     * A conditional GET: a saved ETag from the sidecar file "<to>.etag" is sent as If-None-Match.
     * Only a 200 response overwrites the target and stores the new ETag. Other codes, such as 304
     * Not Modified, leave both files as they were. Null arguments make the call do nothing.
     */
    public static void downloadIfModified(String from, String to)
    {
        if (from != null && to != null) {
            byte[] buff = new byte[1024];
            try {
                URL url = new URL(from);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                try {
                    File etagFile = new File(to + ".etag");
                    if (etagFile.exists()) {
                        connection.setRequestProperty("If-None-Match", Files.readText(etagFile));
                    }

                    // getResponseCode sends the request, so request headers must be set before
                    // this line.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try (InputStream is = connection.getInputStream();
                             FileOutputStream fos = new FileOutputStream(to, false)) {
                            int count;
                            while ((count = is.read(buff)) > 0) {
                                fos.write(buff, 0, count);
                            }
                        }

                        String etagMark = connection.getHeaderField("Etag");
                        if (etagMark == null || etagMark.length() == 0) {
                            // Falls back to the "ETag" spelling when the "Etag" lookup gives
                            // nothing.
                            etagMark = connection.getHeaderField("ETag");
                        }
                        if (etagMark != null && etagMark.length() > 0) {
                            // Written only after the body has been copied completely. An
                            // IOException thrown during the copy skips this step.
                            Files.writeString(etagFile, etagMark);
                        }
                    }
                } finally {
                    // Runs on every path, including after exceptions, so the connection is always
                    // released.
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String htmlToText(String html)
    {
        // Raw newlines would be collapsed to spaces by HTML parsing, so they are turned into <br/>
        // first. fromHtml then renders each one back as a line break.
        html = html.replace("\n", "<br/>");
        return Html.fromHtml(html).toString();
    }
}
