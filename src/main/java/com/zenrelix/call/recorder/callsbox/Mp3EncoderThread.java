/*
 * Encodes mono PCM audio to an MP3 file on its own thread, passing a fixed pool of sample chunks
 * between two queues. onConfigure must come first: it stores the format, fills the free queue,
 * builds the LAME encoder, opens the output file and starts the thread. onAudioData copies each
 * block of samples into a free chunk and appends it to the filled queue. run takes filled chunks,
 * encodes them, writes the bytes and hands each chunk back to the free queue. onStop clears
 * running, so run leaves its loop and finishEncoding flushes and closes the file.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.uraroji.garage.android.lame.Encoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Mp3EncoderThread extends Thread implements AudioRecordListener {
    Encoder encoder = null;
    int sampleRate = 0;
    int bitRate = 0;
    byte[] mp3Buffer = null;
    FileOutputStream output = null;
    ConcurrentLinkedQueue filledQueue;
    ConcurrentLinkedQueue freeQueue;
    /**
     * Volatile because onStop writes it on the caller's thread while run reads it on the encoder
     * thread.
     */
    volatile boolean running = false;
    /**
     * Cap on chunks waiting in filledQueue; the pool holds one more, so the encoder can hold a
     * chunk while the queue is full.
     */
    private static int queueDepth = 5;

    /**
     * Creates queueDepth + 1 chunks, 6 by default, each sized for inputSize samples; if memory
     * runs out part way, the pool keeps however many were made and the error is reported.
     */
    private void preallocateBuffers(int inputSize) {
        try {
            for (int i = 0; i < queueDepth + 1; i++) {
                AudioChunk buf = new AudioChunk();
                buf.samples = new short[inputSize];
                buf.length = 0;
                freeQueue.add(buf);
            }
        } catch (OutOfMemoryError e) {
            CrashReporter.recordException(e);
        }
    }

    /**
     * Writes the encoder's last frames, then closes the file and the encoder; if any step throws,
     * the exception is printed and the steps after it are skipped.
     */
    private void finishEncoding() {
        try {
            // flush the remaining encoded data
            int outputSize = encoder.flush(mp3Buffer);
            if (outputSize != 0) {
                output.write(mp3Buffer, 0, outputSize);
            }
            output.close();
            encoder.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts notification 3 on channel_03 with the error and memory-full strings; run calls it when
     * a write to the MP3 file fails.
     */
    private void showMemoryError() {
        try {
            Context context = CallRecorderApp.getAppContext();
            NotificationManager nMgr = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            String mssg = context.getString(R.string.callsBOX_error);
            String status = context.getString(R.string.memory_full);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, "channel_03")
                            .setContentTitle(mssg)
                            .setContentText(status)
                            .setSmallIcon(R.drawable.icon);

            Notification n = notificationBuilder.build();
            nMgr.notify(3, n);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigure(short audioFormat, short channels, int sampleRate, short bitRate,
                            int numBytes, int minBufsize, String path) {
        this.sampleRate = sampleRate;
        this.bitRate = bitRate;
        filledQueue = new ConcurrentLinkedQueue();
        freeQueue = new ConcurrentLinkedQueue();
        preallocateBuffers(minBufsize);
        // Built with one output channel and an output rate equal to the input rate.
        encoder = new Encoder.Builder(this.sampleRate, 1, this.sampleRate, this.bitRate).create();
        // Worst case output size: 1.25 * number of input samples + 7200
        int mp3Size = (int) (1.25 * minBufsize * 2 + 7200);
        // With minBufsize 4096 this is 1.25 * 8192 + 7200 = 17440 bytes; every encode call and the
        // final flush write into this same buffer.
        mp3Buffer = new byte[mp3Size];
        try {
            // If the file cannot be opened, the caller gets the error and the thread is not
            // started.
            output = new FileOutputStream(new File(path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        try {
            // Set before start, so an onStop that comes before run() begins is not overwritten.
            running = true;
            start();
        } catch (OutOfMemoryError e) {
            CrashReporter.recordException(e);
        }
    }

    @Override
    public void onStart() {
        //Nothing to do here
    }

    @Override
    public void onStop() {
        Log.i("CallRecorder", "Stoping MP3 Encoder...");
        running = false;
    }

    @Override
    public void onAudioData(short[] data, int size) {
        // Empty or negative reads are ignored, so no chunk leaves the pool for them.
        if (size <= 0) {
            return;
        }

        try {
            AudioChunk buffer = (AudioChunk) freeQueue.poll();
            if (buffer != null) {
                System.arraycopy(data, 0, buffer.samples, 0, size);
                buffer.length = size;
                // When five chunks are already waiting, the oldest is dropped and recycled, so a
                // slow encoder loses the oldest audio rather than the newest.
                if (filledQueue.size() >= queueDepth) {
                    AudioChunk discardBuffer = (AudioChunk) filledQueue.poll();
                    freeQueue.add(discardBuffer);
                }
                filledQueue.add(buffer);
            } else {
                // Every chunk is in use, so this block of samples is dropped.
                Log.d("CallRecorder", "Store queue is empty");
            }
        } catch (OutOfMemoryError e) {
            CrashReporter.recordException(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Urgent-audio priority gives the encoder scheduling precedence so it keeps pace with the
        // producer.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {
            while (running) {
                AudioChunk buffer = (AudioChunk) filledQueue.poll();
                if (buffer != null) {
                    // The same mono samples are passed as left and right. The result is the number
                    // of MP3 bytes placed in mp3Buffer, which is zero while the encoder is still
                    // buffering.
                    int outputSize = encoder.encode(buffer.samples, buffer.samples, buffer.length, mp3Buffer);
                    // A negative count ends the thread at once; the finally block still flushes
                    // and closes the file.
                    if (outputSize < 0) {
                        Log.e("CallRecorder", "Encoder failed to encode");
                        return;
                    } else if (outputSize != 0) {
                        try {
                            output.write(mp3Buffer, 0, outputSize);
                        } catch (IOException e) {
                            Log.e("CallRecorder", "Error writing to mp3 file", e);
                            CrashReporter.log("Error writing to mp3 file");
                            CrashReporter.recordException(e);
                            // The user sees a notification, and encoding goes on with the next
                            // chunk.
                            showMemoryError();
                        }
                    }
                    // The chunk goes back to the free queue only after it is encoded, so
                    // onAudioData cannot overwrite its samples mid-encode.
                    freeQueue.add(buffer);
                } else {
                    // With nothing queued, the thread waits 10 ms instead of spinning. Chunks
                    // still queued when running turns false are never encoded.
                    Thread.sleep(10);
                }
            }
        } catch (OutOfMemoryError e) {
            CrashReporter.recordException(e);
        } catch (Exception e) {
            CrashReporter.log("Audio IN writedata general Exception");
            CrashReporter.recordException(e);
            e.printStackTrace();
        } finally {
            // Runs on every way out of the loop: a normal stop, an encode failure or an exception.
            finishEncoding();
            Log.i("CallRecorder", "Threaded MP3 Encoder Released");
        }
    }
}
