package com.sellaria.hostedipt;

import android.content.Context;

import java.io.File;

/**
 * Moves the web data that Crosswalk kept under app_xwalkcore (its Default profile: Local Storage,
 * IndexedDB, Cookies, ...) to where the system WebView keeps it, app_webview, once.
 */
public class MigrateFromXwalk {

    public static void handleMigration(Context context) {
        File dataDir = new File(context.getApplicationInfo().dataDir);
        File xwalkDir = new File(dataDir, "app_xwalkcore");
        // A complete move deletes app_xwalkcore, so later starts skip this.
        if (xwalkDir.exists()) {
            move(xwalkDir, new File(dataDir, "app_webview"));
        }
    }

    /**
     * Moves a file, or a folder's contents into the same places under the target, then removes the
     * source, so that a later call finds nothing to move.
     */
    private static void move(File from, File to) {
        File[] children = from.listFiles();
        // listFiles gives null for a plain file, so files are renamed into place while folders are
        // walked.
        if (children == null) {
            from.renameTo(to);
            return;
        }
        to.mkdirs();
        for (File child : children) {
            move(child, new File(to, child.getName()));
        }
        // delete removes a folder only once it is empty, so a folder with a child left in it
        // stays.
        from.delete();
    }
}
