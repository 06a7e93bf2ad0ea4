/*
 * Keeps the app's cache directory under a size limit and copies files. trimCache adds up the sizes
 * of the top-level files in the cache directory. Once that total is over 5 MiB, it deletes every
 * top-level entry. copyFile streams one file into another.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CacheUtils
{
    private static void clearCache( Context context)
    {
        context = context.getApplicationContext();
        File dir = context.getCacheDir();
        File[] files = dir.listFiles();
        if(files != null && files.length != 0) {
            for(File entry: files) {
                // The result of delete is ignored, and File.delete does not remove a non-empty
                // subdirectory.
                entry.delete();
            }
        }
    }

    static void trimCache(Context context)
    {
        // The limit is 5 * 1024 * 1024 = 5,242,880 bytes. A 6 MB cache is cleared completely, not
        // trimmed down to the limit.
        if(cacheSize(context) > 1024 * 1024 * 5) {
            clearCache(context);
        }
    }

    static void copyFile(File src, File dst) throws IOException
    {
        // The nested finally blocks close the input stream even when opening dst throws.
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, so the loop ends there after writing each chunk
                // of up to 1024 bytes.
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

    private static long cacheSize( Context context)
    {
        context = context.getApplicationContext();
        File dir = context.getCacheDir();
        long size = 0;
        File[] files = dir.listFiles();
        if(files != null && files.length != 0) {
            for(File entry: files) {
                // Only files directly inside the cache directory count; subdirectories and their
                // contents add nothing.
                if(entry.isFile()) {
                    size += entry.length();
                }
            }
        }
        return size;
    }
}
