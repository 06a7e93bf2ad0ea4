/*
 * Turns PCM audio into an MP3 file on its own thread. prepare must come first: it builds the chunk
 * pool, the encoder and the output file, then starts the thread. writeSamples, on the caller's
 * thread, copies samples into a chunk taken from freeBuffers and queues it in filledBuffers. run
 * takes chunks from filledBuffers, encodes them, appends the bytes to the file and returns each
 * chunk to freeBuffers. stopEncoding only clears the volatile running flag; the thread then leaves
 * its loop, flushes the encoder and closes the file.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.uraroji.garage.android.lame.Encoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Mp3Encoder extends Thread implements AudioEncoder {
    Encoder encoder = null;
    /**
     * Caps filledBuffers at five chunks; one extra chunk is allocated so a free one usually
     * remains for the writer.
     */
    private static int queueDepth = 5;
    int sampleRate = 0;
    int bitRate = 0;

    byte[] mp3Buffer = null;

    FileOutputStream outputStream = null;

    ConcurrentLinkedQueue filledBuffers;
    ConcurrentLinkedQueue freeBuffers;

    volatile boolean running = false;

    @Override
    public void prepare(short recordingState, short encoding, int sampleRate, short bitRate, int frameSize, int partLengthInFrames, String filePath) {
        this.sampleRate = sampleRate;
        this.bitRate = bitRate;
        filledBuffers = new ConcurrentLinkedQueue();
        freeBuffers = new ConcurrentLinkedQueue();

        allocateBuffers(partLengthInFrames);

        // The input and output sample rates are the same. For partLengthInFrames = 1000 the buffer
        // below is 1000*2*1.25+7200 = 9700 bytes.
        encoder = new Encoder.Builder(sampleRate, 1, sampleRate, this.bitRate).create();

        // Allocate 7200 bytes more than 1.25 times the input buffer to be on the safe side
        mp3Buffer = new byte[(int) (partLengthInFrames * 2 * 1.25 + 7200.0)];

        File outFile = new File(filePath);
        try {
            // The file is created or truncated before the thread starts.
            outputStream = new FileOutputStream(outFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The caller gets the error, and the thread is not started.
            throw new RuntimeException(e);
        }

        try {
            // Starting a thread can throw OutOfMemoryError when no native thread is available. It
            // is reported and nothing gets encoded.
            // Set before start, so a stopEncoding that comes before run() begins is not overwritten.
            running = true;
            start();
        } catch (java.lang.OutOfMemoryError e) {
            // Let's not crash the app when there's no memory
            CrashReporter.recordException(e);
        }
    }

    private void allocateBuffers(int frameSize) {
        try {
            // Six chunks are allocated, each sized to partLengthInFrames samples.
            for (int i = 0; i < (queueDepth + 1); i++) {
                AudioChunk chunk = new AudioChunk();
                chunk.samples = new short[frameSize];
                chunk.length = 0;
                freeBuffers.add(chunk);
            }
        } catch (java.lang.OutOfMemoryError e) {
            // Let's not crash the app when there's no memory
            CrashReporter.recordException(e);
        }
    }

    @Override
    public void writeSamples(short[] buffer, int bufferLength) {
        if (bufferLength <= 0) {
            return;
        }
        try {
            // With five chunks queued and one being encoded, the pool is empty and these samples
            // are dropped.
            AudioChunk chunk = (AudioChunk) freeBuffers.poll();
            if (chunk != null) {
                System.arraycopy(buffer, 0, chunk.samples, 0, bufferLength);
                chunk.length = bufferLength;
                // Drop the oldest queued chunk when the queue is full
                if (filledBuffers.size() >= queueDepth) {
                    // With five queued, the oldest goes back to the pool, so the newest five are
                    // kept and encoding falls behind by at most five chunks.
                    AudioChunk oldChunk = (AudioChunk) filledBuffers.poll();
                    freeBuffers.add(oldChunk);
                }
                filledBuffers.add(chunk);
            } else {
                Log.d("CallRecorder", "Store queue is empty");
            }
        } catch (java.lang.OutOfMemoryError e) {
            // Let's not crash the app when there's no memory
            CrashReporter.recordException(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        int encResult = 0;
        try {
            while (running) {
                AudioChunk chunk = (AudioChunk) filledBuffers.poll();
                if (chunk != null) {
                    // The same array is passed for both channels.
                    encResult = encoder.encode(chunk.samples, chunk.samples, chunk.length, mp3Buffer);
                    // A negative result ends the loop, and the finally block still flushes and
                    // closes.
                    if (encResult < 0) {
                        Log.e("CallRecorder", "Encoder failed to encode");
                        break;
                    } else {
                        if (encResult != 0) {
                            try {
                                outputStream.write(mp3Buffer, 0, encResult);
                            } catch (IOException e) {
                                Log.e("CallRecorder", "Error writing to mp3 file", e);
                                CrashReporter.log("Error writing to mp3 file");
                                CrashReporter.recordException(e);
                                // A failed write doesn't stop the loop; later chunks are still
                                // encoded and written.
                                showErrorNotification();
                            }
                        }
                    }
                    // The chunk returns to the pool whether or not its bytes were written.
                    freeBuffers.add(chunk);
                } else {
                    // When the queue is empty the thread sleeps briefly rather than spinning, so
                    // stopping can take up to 10 ms.
                    Thread.sleep(10);
                }
            }
        } catch (java.lang.OutOfMemoryError e) {
            CrashReporter.recordException(e);
            // The finally block still runs after this return.
            return;
        } catch (Exception e) {
            CrashReporter.log("Audio IN writedata general Exception");
            CrashReporter.recordException(e);
            e.printStackTrace();
        } finally {
            finishEncoding();
            Log.i("CallRecorder", "Threaded MP3 Encoder Released");
        }
    }

    @Override
    public void release() {
    }

    @Override
    public void stopEncoding() {
        Log.i("CallRecorder", "Stoping MP3 Encoder...");
        // Doesn't wait: the encoder thread sees the flag on its next loop pass and only then
        // writes the rest of the file.
        running = false;
    }

    private void finishEncoding() {
        try {
            // flush hands back the encoder's remaining MP3 bytes, which must be written before the
            // stream closes.
            int bytesWritten = encoder.flush(mp3Buffer);

            if (bytesWritten != 0) {
                outputStream.write(mp3Buffer, 0, bytesWritten);
            }
            outputStream.close();
            encoder.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showErrorNotification() {
        try {
            // A fixed ID means repeated write errors replace one notification instead of adding
            // more.
            final int ERROR_NOTIFICATION_ID = 3;
            Context context = CallRecorderApp.getInstance();
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, "channel_03") // builder constructor
                    .setContentTitle(context.getString(R.string.callsBOX_error)) // Notification title
                    .setContentText(context.getString(R.string.memory_full)) //Notification message
                    .setSmallIcon(R.drawable.icon);
            Notification notification = builder.build();
            mNotificationManager.notify(ERROR_NOTIFICATION_ID, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
