/*
 * A ContentProvider that install registers under the authority OLD_PACKAGE + ".saves", which
 * SaveMigration queries. It answers every query with one row per SAVES entry. Values go into a
 * MatrixCursor with their Java types, so Integer, Float and String come back as integer, float and
 * string fields. Writes are ignored.
 */
package com.sybevio.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Plays the old game 0.5.23: its read-only saves provider, rows of key and typed value. */
public class OldGameSaves extends ContentProvider {
    /**
     * Static so tests can fill it before the provider is built. Insertion order is kept for the
     * rows.
     */
    static final Map<String, Object> SAVES = new LinkedHashMap<>();

    /** Makes the old game installed; with export, it offers SAVES. */
    static void install(boolean export) {
        PackageInfo info = new PackageInfo();
        info.packageName = SaveMigration.OLD_PACKAGE;
        // Installing the package info makes SaveMigration's installed check succeed.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Without export only the package exists, and SaveMigration's query finds no provider.
        if (export) Robolectric.buildContentProvider(OldGameSaves.class).create(SaveMigration.OLD_PACKAGE + ".saves");
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor rows = new MatrixCursor(new String[]{"key", "value"});
        // Every row is built fresh on each query, so entries changed later show up on the next
        // import attempt.
        for (Map.Entry<String, Object> e : SAVES.entrySet()) rows.addRow(new Object[]{e.getKey(), e.getValue()});
        return rows;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
