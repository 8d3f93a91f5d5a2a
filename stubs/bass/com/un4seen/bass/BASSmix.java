/*
 * Stand-in for the BASSmix add-on of the BASS audio library: only the members that
 * tellera.inLiveCastPlugin calls. A mixer adds its sources up at 44100 Hz, a mono source spread
 * over every channel, with silence where a source has no data yet. Once played, it hands what it
 * makes to its encoders at the real pace.
 */
package com.un4seen.bass;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * StreamCreate and AddChannel ignore freq and every flag here, and the mixer outputs silence
 * rather than stopping, whereas BASSmix uses freq and, without BASS_MIXER_NONSTOP, stalls while no
 * source has data.
 */
public class BASSmix {
    public static final int BASS_MIXER_LIMIT = 0x4000;
    public static final int BASS_MIXER_NONSTOP = 0x20000;
    public static final int BASS_MIXER_CHAN_DOWNMIX = 0x400000;

    public static int BASS_Mixer_StreamCreate(int freq, int chans, int flags) {
        return BASS.add(new Mixer(chans));
    }

    public static boolean BASS_Mixer_StreamAddChannel(int handle, int channel, int flags) {
        Mixer mixer = BASS.get(handle, Mixer.class);
        BASS.Channel source = BASS.get(channel, BASS.Channel.class);
        if (mixer == null || source == null) return false;
        mixer.sources.add(source);
        return true;
    }

    static class Mixer extends BASS.Channel {
        final List<BASS.Channel> sources = new CopyOnWriteArrayList<>();
        private volatile Thread thread;

        Mixer(int chans) { super(chans); }

        @Override int read(short[] out, int frames) {
            java.util.Arrays.fill(out, 0, frames * chans, (short) 0);
            for (BASS.Channel source : sources) {
                short[] in = new short[frames * source.chans];
                int n = source.read(in, frames);
                for (int i = 0; i < n * chans; i++) {
                    int sum = out[i] + in[source.chans == 1 ? i / chans : i];
                    out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
                }
            }
            return frames;
        }

        @Override void play() {
            if (thread != null) return;
            start = System.nanoTime();
            done = 0;
            thread = new Thread(this::run, "bass-mixer");
            thread.setDaemon(true);
            thread.start();
        }

        @Override void stop() {
            Thread t = thread;
            thread = null;
            if (t == null || t == Thread.currentThread()) return;
            t.interrupt();
            try { t.join(); } catch (InterruptedException ignore) { Thread.currentThread().interrupt(); }
        }

        private void run() {
            while (thread == Thread.currentThread()) {
                try { Thread.sleep(20); } catch (InterruptedException e) { return; }
                int frames = (int) (due() - done);
                short[] pcm = new short[frames * chans];
                done += read(pcm, frames);
                byte[] bytes = new byte[pcm.length * 2];
                for (int i = 0; i < pcm.length; i++) {
                    bytes[2 * i] = (byte) pcm[i];
                    bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
                }
                for (BASSenc.Encoder e : encoders) e.write(bytes);
            }
        }
    }
}
