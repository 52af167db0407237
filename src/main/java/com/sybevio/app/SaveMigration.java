package com.sybevio.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

/**
 * Brings the old game's saved garage and coins into this app's "garage" preferences, once per
 * install. The old game (0.5.23 and later) offers them through a read-only provider of its own:
 * rows of key and value, the value typed as it was stored.
 */
final class SaveMigration {
    static final String OLD_PACKAGE = "com.sybevio.hlamodemo";
    private SaveMigration() {}

    /**
     * True when there is nothing to import or the import succeeded, and from then on without
     * asking again; false when the old game is installed but offers no saves.
     */
    static boolean importOnce(Activity activity) {
        SharedPreferences done = activity.getSharedPreferences("save_migration", Activity.MODE_PRIVATE);
        if (done.getBoolean("done", false)) return true;
        SharedPreferences garage = activity.getSharedPreferences("garage", Activity.MODE_PRIVATE);
        if (garage.getAll().isEmpty() && installed(activity)) {
            SharedPreferences.Editor editor = garage.edit();
            try (Cursor rows = activity.getContentResolver().query(Uri.parse("content://" + OLD_PACKAGE + ".saves"),
                    new String[]{"key", "value"}, null, null, null)) {
                if (rows == null) return false;
                while (rows.moveToNext()) {
                    String key = rows.getString(0);
                    int type = rows.getType(1);
                    if (type == Cursor.FIELD_TYPE_INTEGER) editor.putInt(key, rows.getInt(1));
                    else if (type == Cursor.FIELD_TYPE_FLOAT) editor.putFloat(key, rows.getFloat(1));
                    else if (type == Cursor.FIELD_TYPE_STRING) editor.putString(key, rows.getString(1));
                }
            } catch (RuntimeException unavailable) { return false; }
            if (!editor.commit()) return false;
        }
        done.edit().putBoolean("done", true).apply();
        return true;
    }

    private static boolean installed(Activity activity) {
        try { activity.getPackageManager().getPackageInfo(OLD_PACKAGE, 0); return true; }
        catch (PackageManager.NameNotFoundException e) { return false; }
    }
}
