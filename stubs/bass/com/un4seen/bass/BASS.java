/*
 * Stand-in for the BASS audio library, which no registry serves: only the members that
 * tellera.inLiveCastPlugin calls. There is one recording device, whose sound is the 16-bit WAV
 * file named by the system property "bass.mic", read in a loop at 44100 frames a second as if
 * spoken into a microphone. Without that file there is no device. There is no speaker: the output
 * device only paces the channels that play.
 */
package com.un4seen.bass;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class BASS {
    public static final int BASS_ERROR_UNKNOWN = -1;
    public static final int BASS_ERROR_MEM = 1;
    public static final int BASS_ERROR_FILEOPEN = 2;
    public static final int BASS_ERROR_HANDLE = 5;
    public static final int BASS_ERROR_FORMAT = 6;
    public static final int BASS_ERROR_INIT = 8;
    public static final int BASS_ERROR_ALREADY = 14;
    public static final int BASS_ERROR_ILLPARAM = 20;
    public static final int BASS_ERROR_DEVICE = 23;
    public static final int BASS_ERROR_CREATE = 33;
    public static final int BASS_ERROR_NOTAVAIL = 37;
    public static final int BASS_ERROR_TIMEOUT = 40;
    public static final int BASS_ERROR_FILEFORM = 41;

    public static final int BASS_DEVICE_ENABLED = 1;
    public static final int BASS_DEVICE_DEFAULT = 2;
    public static final int BASS_ATTRIB_VOL = 2;

    static final int RATE = 44100;

    public interface RECORDPROC {
        boolean RECORDPROC(int handle, ByteBuffer buffer, int length, Object user);
    }

    public static class BASS_DEVICEINFO {
        public String name;
        public int flags;
    }

    private static volatile int error;
    private static int lastHandle;
    private static final Map<Integer, Object> handles = new ConcurrentHashMap<>();
    private static short[] mic; // the device's mono samples, read by BASS_RecordInit

    /** A stream of 16-bit frames with the encoders that are fed from it. */
    abstract static class Channel {
        final int chans;
        final java.util.List<BASSenc.Encoder> encoders = new CopyOnWriteArrayList<>();
        long start = System.nanoTime();
        long done;

        Channel(int chans) { this.chans = chans; }

        /** Frames due since the start at the real pace. */
        long due() { return (System.nanoTime() - start) * RATE / 1_000_000_000L; }

        /** Puts up to frames interleaved frames into out and returns how many it put. */
        abstract int read(short[] out, int frames);

        void play() {}

        void stop() {}
    }

    static class Recording extends Channel {
        private final short[] samples = mic;
        private volatile boolean stopped;

        Recording(int chans) { super(chans); }

        @Override int read(short[] out, int frames) {
            int n = stopped ? 0 : (int) Math.min(frames, due() - done);
            for (int i = 0; i < n; i++, done++) {
                for (int c = 0; c < chans; c++) out[i * chans + c] = samples[(int) (done % samples.length)];
            }
            return n;
        }

        @Override void stop() { stopped = true; }
    }

    static boolean fail(int code) {
        error = code;
        return false;
    }

    static synchronized int add(Object o) {
        handles.put(++lastHandle, o);
        return lastHandle;
    }

    static void remove(int handle) { handles.remove(handle); }

    /** The object behind a handle, or null with BASS_ERROR_HANDLE when it is not of that type. */
    static <T> T get(int handle, Class<T> type) {
        Object o = handles.get(handle);
        if (type.isInstance(o)) return type.cast(o);
        fail(BASS_ERROR_HANDLE);
        return null;
    }

    public static int BASS_ErrorGetCode() { return error; }

    public static boolean BASS_Init(int device, int freq, int flags) { return true; }

    public static boolean BASS_Free() { return freeAll(Channel.class); }

    public static boolean BASS_RecordGetDeviceInfo(int device, BASS_DEVICEINFO info) {
        String wav = System.getProperty("bass.mic");
        if (device != 0 || wav == null || !new File(wav).isFile()) return fail(BASS_ERROR_DEVICE);
        info.name = wav;
        info.flags = BASS_DEVICE_ENABLED | BASS_DEVICE_DEFAULT;
        return true;
    }

    public static synchronized boolean BASS_RecordInit(int device) {
        BASS_DEVICEINFO info = new BASS_DEVICEINFO();
        if (!BASS_RecordGetDeviceInfo(device, info)) return false;
        if (mic != null) return fail(BASS_ERROR_ALREADY);
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(info.name))) {
            int width = in.getFormat().getFrameSize();
            if (in.getFormat().getSampleSizeInBits() != 16) return fail(BASS_ERROR_FORMAT);
            ByteBuffer bytes = ByteBuffer.wrap(in.readAllBytes()).order(
                    in.getFormat().isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            short[] samples = new short[bytes.capacity() / width];
            for (int i = 0; i < samples.length; i++) samples[i] = bytes.getShort(i * width); // first channel
            if (samples.length == 0) return fail(BASS_ERROR_FILEFORM);
            mic = samples;
            return true;
        } catch (Exception e) {
            return fail(BASS_ERROR_FILEFORM);
        }
    }

    public static boolean BASS_RecordSetDevice(int device) {
        return device == 0 && mic != null || fail(BASS_ERROR_DEVICE);
    }

    /** The proc is not called: the recording is read by the mixer that it is added to. */
    public static int BASS_RecordStart(int freq, int chans, int flags, RECORDPROC proc, Object user) {
        if (mic != null) return add(new Recording(chans));
        fail(BASS_ERROR_INIT);
        return 0;
    }

    public static boolean BASS_RecordFree() { return freeAll(Recording.class); }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel c = get(handle, Channel.class);
        if (c == null) return false;
        c.play();
        return true;
    }

    public static boolean BASS_ChannelStop(int handle) {
        Channel c = get(handle, Channel.class);
        if (c == null) return false;
        c.stop();
        return true;
    }

    /** Volume acts on the speaker alone, which this stand-in has none of. */
    public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        return get(handle, Channel.class) != null;
    }

    public static boolean BASS_StreamFree(int handle) {
        Channel c = get(handle, Channel.class);
        if (c == null) return false;
        free(c);
        return true;
    }

    /** No MOD music is ever loaded here, so no handle is one. */
    public static boolean BASS_MusicFree(int handle) { return fail(BASS_ERROR_HANDLE); }

    private static boolean freeAll(Class<? extends Channel> type) {
        for (Object o : handles.values()) {
            if (type.isInstance(o)) free((Channel) o);
        }
        mic = null;
        return true;
    }

    private static void free(Channel c) {
        c.stop();
        for (BASSenc.Encoder e : c.encoders) e.free(); // every encoder is started with AUTOFREE
        handles.values().remove(c);
    }
}
