package com.zenrelix.call.recorder.callsbox;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * This class writes the data to the WAV file. The header is completed
 * for you.
 */
public class WavWriter implements AudioRecordListener {

    private int sampleRate;
    private short channels;
    private short bitsPerSample;
    private short audioFormat;
    private int bytesWritten = 0;
    String filePath = null;
    byte[] buffer = null;
    FileOutputStream outputStream = null;
    RandomAccessFile randomAccessFile = null;
    private int numBytes;
    boolean closed = false;

    private void showMemoryFullNotification() {

        try {
            Context context = CallRecorderApp.getAppContext();

            // A fixed id makes repeated notifications replace the previous one instead of
            // stacking.
            int notificationId = 3;

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(notificationId,
                    new NotificationCompat.Builder(context, "channel_03")
                            .setContentTitle(context.getString(R.string.callsBOX_error))
                            .setContentText(context.getString(R.string.memory_full))
                            .setSmallIcon(R.drawable.icon)
                            .build());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * WAV fields are little-endian. write(int) keeps only the low 8 bits, so each shift emits one
     * byte. For example, 44100 (0xAC44) is written as 44 AC 00 00.
     */
    private static void writeInt(final OutputStream output, final int value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    private static void writeShort(final OutputStream output, final short value) throws IOException {
        // The short is sign-extended, but only the low byte of each shift is written.
        output.write(value >> 0);
        output.write(value >> 8);
    }

    /**
     * Writes each char as one byte, so only ASCII tags fit.
     */
    private static void writeAscii(final OutputStream output, final String value)
            throws IOException {
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }

    /**
     * Writes the 44-byte PCM header (RIFF 12, fmt 24, data 8) from the onConfigure values. It must
     * run after onConfigure opens the stream and before any audio data.
     */
    @Override
    public void onStart() {
        try {
            writeAscii(outputStream, "RIFF");
            // RIFF size is the file size minus 8, that is the 36 header bytes after this field
            // plus the data.
            writeInt(outputStream, 36 + this.numBytes);
            writeAscii(outputStream, "WAVE");
            writeAscii(outputStream, "fmt ");
            writeInt(outputStream, 16); // Sub-chunk size, 16 for PCM
            writeShort(outputStream, this.audioFormat); // AudioFormat, 1 for PCM
            writeShort(outputStream, this.channels);// Number of channels, 1 for mono, 2 for stereo
            writeInt(outputStream, this.sampleRate); // Sample rate
            // For example, 44100 Hz × 2 channels × 16 bits / 8 gives 176400 bytes per second.
            writeInt(outputStream, this.sampleRate * this.channels * this.bitsPerSample / 8); // Byte rate
            // For example, stereo 16-bit gives 4 bytes per frame.
            writeShort(outputStream, (short) (this.channels * this.bitsPerSample / 8)); // Block align
            writeShort(outputStream, this.bitsPerSample); // Bits per sample
            writeAscii(outputStream, "data");
            writeInt(outputStream, this.numBytes);

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigure(short audioFormat, short channels, int sampleRate, short bitsPerSample, int numBytes, int bufferSize, String filePath)
    {
        this.audioFormat = audioFormat; /** Format of the audio data. For PCM, this value is 1. */
        this.channels = channels; /** Number of channels in the audio data, e.g., mono is 1, stereo is 2. */
        this.sampleRate = sampleRate;   /** Number of samples per second, e.g., 44100 Hz. */
        this.bitsPerSample = bitsPerSample; /** Number of bits used to represent each sample, e.g., 16 for CD quality. */
        this.numBytes = numBytes;   /** Size of the audio data in bytes. */
        this.buffer = new byte[bufferSize]; /** Size of the audio buffer needed for data processing. */

        // Store the file path for later use
        this.filePath = filePath;

        try {
            // If opening fails, the caller gets the error, so its recording ends instead of going on
            // with nowhere to write.
            this.outputStream = new FileOutputStream(new File(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onStop() {
        try {
            // The flag makes only the first onStop patch the header.
            if (!closed) {
                closed = true;
                outputStream.close();

            /*
             * Write the header sizes with the real values.
             */
                randomAccessFile = new RandomAccessFile(filePath, "rw");

                // RandomAccessFile.writeInt is big-endian, so reverseBytes gives the little-endian
                // order the header needs.
                randomAccessFile.seek(4); // Write size to RIFF header
                randomAccessFile.writeInt(Integer.reverseBytes(36 + bytesWritten));

                // Offset 40 is the data size field, right after the "data" tag at 36.
                randomAccessFile.seek(40); // Write size to Subchunk2Size field
                randomAccessFile.writeInt(Integer.reverseBytes(bytesWritten));

                randomAccessFile.close();
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Write the bytes to our audio file. First the 16-bit samples
     * are converted to bytes.
     *
     * @param sData buffer containing the audio data to be written
     * @param readSize size of the data to written
     */
    @Override
    public void onAudioData(short[] sData, int readSize) {

        try{
            buffer = convertSamples(buffer, sData, false, readSize);
            // Each 16-bit sample becomes two bytes, so the buffer from onConfigure must hold at
            // least readSize*2 bytes.
            outputStream.write(buffer, 0, readSize*2);
            bytesWritten += readSize*2;

        } catch (Exception e){
            e.printStackTrace();
            // Any write failure is reported as full storage, once per failed buffer.
            showMemoryFullNotification();
        }

    }

    /**
     * Convert the sample data to byte data.
     *
     * @param buffer buffer that will hold the sample data
     * @param sData data to be written
     * @param bigEndian endianness of the sample
     * @param numSamples size of data to written
     * @return the bytes values
     */
    byte[] convertSamples(byte[] buffer, short[] sData, boolean bigEndian, int numSamples) {

        /*
         * Do the conversion
         */
        for (int i = 0; i < numSamples; i++) {

            short value = sData[i];
            byte lsb = (byte) (value & 0xFF);
            byte msb = (byte) ((value >> 8) & 0xFF);


            // onAudioData always passes false, giving the little-endian samples WAV PCM uses.
            if (bigEndian) {
                buffer[i * 2] = msb;
                buffer[i * 2 + 1] = lsb;
            } else {
                buffer[i * 2] = lsb;
                buffer[i * 2 + 1] = msb;
            }
        }

        return buffer;
    }

    @Override
    public String toString() {
        return String.format(
                "WaveHeader format=%d numChannels=%d sampleRate=%d bitsPerSample=%d numBytes=%d",
                audioFormat,
                channels,
                sampleRate,
                bitsPerSample,
                numBytes
        );
    }
}
