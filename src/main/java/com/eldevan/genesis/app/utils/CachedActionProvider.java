/*
 * Lets other apps open files in the app's cache through content URIs built on CONTENT_URI_BASE.
 * openFile turns the URI's last segment back into a File, refuses any whose canonical path is not
 * under the DownloadedActions cache folder, and opens the rest read-only. getType calls every URI
 * MP4 video, and query, insert, delete and update change nothing.
 */
package com.eldevan.genesis.app.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Hands a downloaded action's cached video to the video player, which cannot read the app's
 * private cache by path. The last path segment is the file's absolute path; only files in the
 * DownloadedActions cache folder are served, read-only.
 */
public final class CachedActionProvider extends ContentProvider {

    public static final String CONTENT_URI_BASE = "content://com.eldevan.genesis.app.cachedaction/";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        final File file = new File(uri.getLastPathSegment());
        try {
            // Canonical paths resolve ".." segments and symbolic links, so a path that climbs out
            // of the folder is compared by where it really ends up.
            final String folder = new File(getContext().getCacheDir(), "DownloadedActions").getCanonicalPath();
            // The added separator keeps a sibling folder whose name merely starts with
            // DownloadedActions from passing the prefix test.
            if (!file.getCanonicalPath().startsWith(folder + File.separator)) {
                throw new FileNotFoundException("Not a cached action: " + uri);
            }
        } catch (IOException e) {
            // getCanonicalPath can throw IOException, but openFile may only throw
            // FileNotFoundException.
            throw new FileNotFoundException(e.toString());
        }
        // The mode argument is never read, so every caller gets a read-only descriptor.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(final Uri uri) {
        return "video/mp4";
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        return 0;
    }

}
