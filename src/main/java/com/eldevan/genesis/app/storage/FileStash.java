package com.eldevan.genesis.app.storage;

import android.content.Context;

import com.google.common.base.Preconditions;
import com.eldevan.genesis.app.utils.Utils;
import com.eldevan.genesis.app.utils.log.HootLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

/**
 * Persists items in the app's file folder, then returns the name of the item.
 */
public class FileStash {

    /**
     * Prefix applied to all files stored via this class
     */
    private static final String STASH_PREFIX = "Stash_";

    private static final HootLogger Log = HootLogger.forClass(FileStash.class);

    /**
     * Static helpers only; not meant to be instantiated.
     */
    private FileStash() {
    }

    /**
     * Delete all stashed items
     */
    public static void removeAll(Context context) {
        // Only files whose names start with STASH_PREFIX are deleted. Other files in the files
        // directory stay, and a failed delete is ignored.
        File[] stashedFiles  = getApplicationContext(context).getFilesDir().listFiles();
        for (File file : stashedFiles) {
            if (file.getName().startsWith(STASH_PREFIX)) {
                Log.d("Clearing stashed file: " + file.getName());
                file.delete();
            }
        }
    }

    private static Context getApplicationContext(Context context) {
        return context.getApplicationContext();
    }
    
    /**
     * Gets an absolute file path to the file with the given name in the app's files directory.
     */
    public static String getAbsoluteFilePath(Context context, String fileName) {
        // Resolves the name inside the same directory that openFileOutput writes to. The file does
        // not have to exist yet.
        return getApplicationContext(context).getFileStreamPath(fileName).getAbsolutePath();
    }

    /**
     * Copies the given file into the stash and returns its filename.
     */
    public static String copyFileIntoStash(Context context, File sourceFile, String extension) throws IOException {
        // The name comes from the current millisecond, so two stashes with the same extension in
        // one millisecond share a name and the later one overwrites the earlier.
        String filename = getFilename(extension);
        Utils.copyFile(sourceFile, getApplicationContext(context).getFileStreamPath(filename));
        return filename;
    }
    
    /**
     * Stashes the given bytes away in this app's private file storage.
     * @param bytes The bytes to store.
     * @return The name of the file the bytes were stored to.
     * @throws IOException
     */
    public static String stashFile(Context context, byte[] bytes, String extension) throws IOException {
        // Null bytes are rejected before any file is created.
        Preconditions.checkNotNull(bytes);

        OutputStream out = null;
        String filename = getFilename(extension);
        try {
            out = new BufferedOutputStream(getFileOutputStream(context, filename));
            out.write(bytes);
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return filename;
    }
    
    /**
     * Generates a filename appropriate to the current time with the given extension.
     */
    public static String getFilename(String extension) {
        // Locale.US keeps the digits ASCII on every device locale. With extension "jpg" at time
        // 1000 ms this gives "Stash__1000.jpg", since the prefix already ends in an underscore.
        return String.format(Locale.US,
                "%s_%d.%s",
                STASH_PREFIX, new Date().getTime(), extension);
    }

    public static FileOutputStream getFileOutputStream(Context context, String filename) throws FileNotFoundException {
        // MODE_PRIVATE limits the file to this app and truncates any existing file of that name
        // rather than appending.
        return getApplicationContext(context).openFileOutput(filename, Context.MODE_PRIVATE);
    }
    
    /**
     * Fetches the file with the given filename from this app's private file storage.
     * @param filename The name of the file to look up.
     * @param deleteAfterLoad Whether to delete the file once it has been read.
     * @return A byte[] of the file by the given name.
     * @throws IOException If the file is missing or can't be read.
     */
    public static byte[] getFile(Context context, String filename, boolean deleteAfterLoad) throws IOException {
        Preconditions.checkNotNull(filename);
        // Every file call below goes through the application context.
        context = getApplicationContext(context);

        InputStream in = null;
        try {
            in = new BufferedInputStream(context.openFileInput(filename));
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int result;
            byte[] chunk = new byte[16384];
            // read returns -1 at end of file. Each pass copies only the count actually read.
            while ((result = in.read(chunk, 0, chunk.length)) != -1) {
                buf.write(chunk, 0, result);
            }
            buf.flush();
            // The file is deleted only after it has been read completely. If reading throws, the
            // file is kept.
            if (deleteAfterLoad) {
                deleteFile(context, filename);
            }
            return buf.toByteArray();
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Deletes the file with the given name.
     */
    public static boolean deleteFile(Context context, String filename) {
        // Returns false when no file by that name exists.
        return getApplicationContext(context).deleteFile(filename);
    }
}
