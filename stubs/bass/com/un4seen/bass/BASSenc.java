/*
 * Stand-in for the BASSenc add-on of the BASS audio library: only the members that
 * tellera.inLiveCastPlugin calls. An encoder turns its channel's PCM into MP3 with jump3r and
 * writes it to a file or, once BASS_Encode_CastInit has connected it, to an Icecast server as a
 * source client.
 */
package com.un4seen.bass;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;

/**
 * Each Encoder gets a handle and is fed 16-bit PCM by its channel, which jump3r turns into MP3 for
 * a file or an Icecast SOURCE connection; CastInit needs an already started encoder, and Stop
 * finishes the MP3, closes the output, drops the handle and raises the free notification.
 */
public class BASSenc {
    public static final int BASS_ENCODE_NOHEAD = 1;
    public static final int BASS_ENCODE_AUTOFREE = 0x40000;

    public static final int BASS_ENCODE_NOTIFY_ENCODER = 1;
    public static final int BASS_ENCODE_NOTIFY_CAST = 2;
    public static final int BASS_ENCODE_NOTIFY_CAST_TIMEOUT = 0x10000;
    public static final int BASS_ENCODE_NOTIFY_QUEUE_FULL = 0x10001;
    public static final int BASS_ENCODE_NOTIFY_FREE = 0x10002;

    /** What an Icecast server answers a wrong password with. */
    public static final int BASS_ERROR_CAST_DENIED = 2100;
    private static final int TIMEOUT_MS = 5000;

    public interface ENCODENOTIFYPROC {
        void ENCODENOTIFYPROC(int handle, int status, Object user);
    }

    static class Encoder {
        final int handle;
        final BASS.Channel source;
        private LameEncoder lame;
        private final byte[] mp3;
        private OutputStream out;
        private Socket cast;
        private String server, auth;
        private ENCODENOTIFYPROC notify;
        private Object user;

        /** Encodes the channel's frames at the "-b" bitrate of the options, to out when it is set. */
        Encoder(BASS.Channel source, String options, OutputStream out) {
            // Only the -b bitrate (128 when absent) and -m s are read from the options here, while
            // BASSenc_MP3 hands the whole option string to LAME.
            Matcher b = Pattern.compile("-b (\\d+)").matcher(options);
            this.lame = new LameEncoder(new AudioFormat(BASS.RATE, 16, source.chans, true, false),
                    b.find() ? Integer.parseInt(b.group(1)) : 128,
                    options.contains("-m s") ? LameEncoder.CHANNEL_MODE_STEREO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                    LameEncoder.QUALITY_MIDDLE, false);
            this.mp3 = new byte[lame.getMP3BufferSize()];
            this.source = source;
            this.out = out;
            this.handle = BASS.add(this);
            source.encoders.add(this);
        }

        synchronized void write(byte[] pcm) {
            if (lame == null) return;
            for (int off = 0; off < pcm.length; off += lame.getPCMBufferSize()) {
                send(lame.encodeBuffer(pcm, off, Math.min(lame.getPCMBufferSize(), pcm.length - off), mp3));
            }
        }

        private void send(int length) {
            if (out == null || length <= 0) return;
            try {
                out.write(mp3, 0, length);
            } catch (IOException e) {
                close();
                // This stub never raises BASS_ENCODE_NOTIFY_CAST_TIMEOUT, which BASSenc uses when
                // sending to the server times out.
                notify(BASS_ENCODE_NOTIFY_CAST); // the server went away
            }
        }

        private void close() {
            try { if (out != null) out.close(); } catch (IOException ignore) {}
            out = null;
        }

        private void notify(int status) {
            if (notify != null) notify.ENCODENOTIFYPROC(handle, status, user);
        }

        synchronized void free() {
            if (lame == null) return;
            send(lame.encodeFinish(mp3));
            lame.close();
            lame = null;
            close();
            source.encoders.remove(this);
            BASS.remove(handle);
            notify(BASS_ENCODE_NOTIFY_FREE);
        }

        /** Connects as a source client of server "host:port/mount" and sends the MP3 there. */
        synchronized boolean cast(String server, String pass, String content, String name, String url,
                                  String genre, String desc, String headers, int bitrate, int flags) {
            if (cast != null) return BASS.fail(BASS.BASS_ERROR_ALREADY);
            // A server without a mount path is refused with an illegal-parameter error here,
            // whereas BASSenc takes address:port as a Shoutcast server.
            Matcher m = server == null ? null : Pattern.compile("([^:/]+):(\\d+)(/.*)").matcher(server);
            if (m == null || !m.matches()) return BASS.fail(BASS.BASS_ERROR_ILLPARAM);
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(m.group(1), Integer.parseInt(m.group(2))), TIMEOUT_MS);
                s.setSoTimeout(TIMEOUT_MS);
                this.server = "http://" + m.group(1) + ":" + m.group(2) + "/admin/metadata?mount=" + m.group(3);
                this.auth = "Basic " + Base64.getEncoder().encodeToString(("source:" + pass).getBytes(StandardCharsets.UTF_8));
                String request = "SOURCE " + m.group(3) + " HTTP/1.0\r\nAuthorization: " + auth
                        + "\r\nContent-Type: " + content + "\r\nice-name: " + name + "\r\nice-url: " + url
                        + "\r\nice-genre: " + genre + "\r\nice-description: " + desc
                        + "\r\nice-public: " + (flags & 1) + "\r\nice-bitrate: " + bitrate + "\r\n"
                        + (headers == null ? "" : headers) + "\r\n";
                s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
                BufferedReader reply = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String status = String.valueOf(reply.readLine());
                for (String line = status; line != null && !line.isEmpty(); ) line = reply.readLine();
                if (!status.matches("HTTP/1\\.\\d 200.*")) {
                    s.close();
                    return BASS.fail(status.matches("HTTP/1\\.\\d 401.*") ? BASS_ERROR_CAST_DENIED : BASS.BASS_ERROR_UNKNOWN);
                }
                out = s.getOutputStream();
                cast = s;
                return true;
            } catch (IOException e) {
                try { s.close(); } catch (IOException ignore) {}
                return BASS.fail(e instanceof SocketTimeoutException ? BASS.BASS_ERROR_TIMEOUT : BASS.BASS_ERROR_FILEOPEN);
            }
        }

        /** Sets the stream's title through the server's admin metadata call. */
        boolean title(String title) {
            if (cast == null) return BASS.fail(BASS.BASS_ERROR_NOTAVAIL);
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(server + "&mode=updinfo&song="
                        + URLEncoder.encode(title, "UTF-8")).openConnection();
                c.setRequestProperty("Authorization", auth);
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                int code = c.getResponseCode();
                c.disconnect();
                return code == 200 || BASS.fail(BASS.BASS_ERROR_UNKNOWN);
            } catch (IOException e) {
                return BASS.fail(BASS.BASS_ERROR_FILEOPEN);
            }
        }
    }

    public static int BASS_Encode_IsActive(int handle) {
        Object o = BASS.get(handle, Object.class);
        boolean active = o instanceof Encoder || o instanceof BASS.Channel && !((BASS.Channel) o).encoders.isEmpty();
        return active ? 1 : 0;
    }

    public static boolean BASS_Encode_CastInit(int handle, String server, String pass, String content, String name,
                                               String url, String genre, String desc, String headers, int bitrate, int flags) {
        Encoder e = BASS.get(handle, Encoder.class);
        return e != null && e.cast(server, pass, content, name, url, genre, desc, headers, bitrate, flags);
    }

    /**
     * The url argument is ignored here; in BASSenc it applies only to Shoutcast servers, which
     * this stub cannot reach.
     */
    public static boolean BASS_Encode_CastSetTitle(int handle, String title, String url) {
        Encoder e = BASS.get(handle, Encoder.class);
        return e != null && e.title(title);
    }

    public static boolean BASS_Encode_SetNotify(int handle, ENCODENOTIFYPROC proc, Object user) {
        Encoder e = BASS.get(handle, Encoder.class);
        if (e == null) return false;
        synchronized (e) {
            e.notify = proc;
            e.user = user;
        }
        return true;
    }

    /** Stops the encoder, or every encoder of a channel, finishing the MP3 and closing its output. */
    public static boolean BASS_Encode_Stop(int handle) {
        Object o = BASS.get(handle, Object.class);
        if (o instanceof BASS.Channel) {
            for (Encoder e : ((BASS.Channel) o).encoders) e.free();
        } else if (o instanceof Encoder) {
            ((Encoder) o).free();
        } else {
            return BASS.fail(BASS.BASS_ERROR_HANDLE);
        }
        return true;
    }
}
