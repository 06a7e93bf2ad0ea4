package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * Maps files to FileProvider URIs.
 * <p>
 * When the file is not under a directory configured for the FileProvider, a file:// URI is returned
 * on pre-N devices, and on N+ devices the file is copied to the cache directory and that copy is mapped.
 * </p>
 * <p>
 * Make sure to call this from a background thread, as the copy may cause an ANR if done on the UI Thread.
 * </p>
 */
class FileUriHelper {
    private static final String TAG = FileUriHelper.class.getSimpleName();


    /**
     * Returns the mapped URI of the file. If not possible to return a mapped file, the file will be copied to cache and that mapped file will be returned.
     *
     * @param context   for trimming the cache and for creating the cached copy of the file
     * @param authority the file provider authority
     * @param file      the file to be mapped to a URI
     * @return the mapped file URI or null
     */
    static Uri getUriForFile(final Context context, final String authority, final File file) {
        try {
            return FileProvider.getUriForFile(context, authority, file);
        } catch (final IllegalArgumentException e) {
            // Every fallback is first reported to crash reporting.
            CrashReporter.recordException(e);
            // Pre-Nougat devices fall back to a plain file:// URI
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Log.w(TAG, "Returning Uri.fromFile to avoid 'external-path' bug for pre-N devices", e);
                return Uri.fromFile(file);
            }

            Log.w(TAG, "ANR Risk -- Copying the file to cache to avoid 'external-path' bug for N+ devices", e);

            final File cacheDirectory = context.getApplicationContext().getCacheDir();
            // The cached copy keeps only the file name, so same-named files from different folders
            // replace each other in the cache.
            final File copiedFile = new File(cacheDirectory.getAbsolutePath(), file.getName());

            CacheUtils.trimCache(context);

            try {
                CacheUtils.copyFile(file, copiedFile);
                Log.i(TAG, "Completed Android N+ file copy. Attempting to return the cached file");
                // If the cache folder is not configured for the provider, this call throws
                // IllegalArgumentException, which is not caught here and reaches the caller.
                return FileProvider.getUriForFile(context, authority, copiedFile);
            } catch (final IOException ioEx) {
                Log.e(TAG, "Failed to copy the file", ioEx);
                CrashReporter.recordException(ioEx);
                return null;
            } catch (final OutOfMemoryError memEx) {
                Log.e(TAG, "Failed to copy the file - OutOfMemoryError", memEx);
                CrashReporter.recordException(memEx);
                return null;
            }
        }
    }
}
