/*
 * Keeps the app cache directory from growing without bound and copies files with streams.
 * trimCacheIfLarge sums the sizes of the cache directory's top-level files and, past a fixed
 * limit, deletes the directory's entries rather than trimming down to the limit.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class FileUtils {

    static void trimCacheIfLarge(Context context) {
        long size = cacheSize(context);
        // The limit is 5 * 1024 * 1024 = 5,242,880 bytes, so a cache of 5,242,881 bytes is cleared
        // and one of exactly 5,242,880 is kept.
        if (size > 5 * 1024 * 1024) { // 5 MB
            deleteCacheFiles(context);
        }
    }

    static void copyFile(File src, File dst) throws IOException {
        // The nested finally blocks close out before in, and close in even when opening dst
        // throws.
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static long cacheSize(Context context) {
        File cacheDir = context.getApplicationContext().getCacheDir();
        long sizeTotal = 0;
        File[] cacheFiles = cacheDir.listFiles();
        // listFiles gives null when the directory can't be read, which counts as an empty cache.
        if(cacheFiles==null || cacheFiles.length==0){
            return sizeTotal;
        }
        for(File f : cacheFiles){
            // Only plain files are summed, so the contents of subdirectories never count toward
            // the limit.
            if (f.isFile()) {
                sizeTotal += f.length();
            }
        }
        return sizeTotal;
    }

    private static void deleteCacheFiles(Context context){
        File cacheDir = context.getApplicationContext().getCacheDir();
        File[] cacheFiles = cacheDir.listFiles();
        if (cacheFiles !=null) {
            for (File f : cacheFiles) {
                // File.delete fails on a non-empty subdirectory, so such a folder and its contents
                // stay.
                f.delete();
            }
        }
    }
}
