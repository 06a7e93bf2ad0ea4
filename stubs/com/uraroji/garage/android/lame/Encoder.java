// Stand-in for the LAME MP3 encoder wrapper for Android (native libmp3lame), which is not served
// here: the same calls, with the encoding handed to jump3r (de.sciss:jump3r), a Java port of LAME.
package com.uraroji.garage.android.lame;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

public class Encoder {
    private final de.sciss.jump3r.mp3.Lame lame = new de.sciss.jump3r.mp3.Lame();
    private final LameGlobalFlags flags;

    private Encoder(Builder builder) {
        // jump3r's parts are wired by hand, as LAME's C code links them.
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        flags = lame.lame_init();
        flags.num_channels = builder.outChannel;
        flags.in_samplerate = builder.inSampleRate;
        flags.out_samplerate = builder.outSampleRate;
        if (builder.outChannel == 1) {
            flags.mode = MPEGMode.MONO;
        }
        // 0 leaves LAME's default bitrate.
        if (builder.outBitrate > 0) {
            flags.brate = builder.outBitrate;
        }
        id3.id3tag_init(flags);
        // Turning this off keeps ID3 tags out of the MP3 stream, whereas LAME by default writes
        // them on its own during encoding and flush.
        flags.write_id3tag_automatic = false;
        lame.lame_init_params(flags);
    }

    /**
     * Encodes the first {@code samples} 16-bit PCM samples into mp3buf (the right channel is
     * used only for stereo output). Returns the bytes written, or a negative LAME error code.
     */
    public int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        int[] left = new int[samples];
        int[] right = new int[samples];
        for (int i = 0; i < samples; i++) {
            // LAME's int input takes full-scale 32-bit samples.
            left[i] = bufferLeft[i] << 16;
            // In this stub, bufferRight is read for every sample whatever the channel count, so it
            // must be non-null and hold at least samples values, whereas LAME reads the right
            // buffer only for stereo input.
            right[i] = bufferRight[i] << 16;
        }
        return lame.lame_encode_buffer_int(flags, left, right, samples, mp3buf, 0, mp3buf.length);
    }

    /** Writes the last frames into mp3buf and returns the number of bytes written. */
    public int flush(byte[] mp3buf) {
        return lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
    }

    public void close() {
        lame.lame_close(flags);
    }

    public static class Builder {
        private final int inSampleRate;
        private final int outChannel;
        private final int outSampleRate;
        private final int outBitrate;

        public Builder(int inSampleRate, int outChannel, int outSampleRate, int outBitrate) {
            this.inSampleRate = inSampleRate;
            this.outChannel = outChannel;
            this.outSampleRate = outSampleRate;
            this.outBitrate = outBitrate;
        }

        public Encoder create() {
            return new Encoder(this);
        }
    }
}
