/*
 * Serves a single file, updates/update.apk in the app's files directory, at the path /apk and
 * opened read-only. Any other path, or any mode other than "r", gets FileNotFoundException.
 * getType reports the package-archive MIME type only for /apk. query returns null and every write
 * throws, so the provider offers nothing but that file.
 */
package com.sybevio.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Hands the package installer the verified update at content://<package>.updates/apk, read-only. */
public final class UpdateProvider extends ContentProvider {
    static final String TYPE = "application/vnd.android.package-archive";
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "/apk".equals(uri.getPath()) ? TYPE : null; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode must be exactly "r", so "rw" and "w" are refused.
        if (!"/apk".equals(uri.getPath()) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "updates/update.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
