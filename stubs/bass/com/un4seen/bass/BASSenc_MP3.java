/*
 * Stand-in for the BASSenc_MP3 add-on of the BASS audio library: only the members that
 * tellera.inLiveCastPlugin calls. The MP3 encoding itself is done by jump3r, in BASSenc.Encoder.
 */
package com.un4seen.bass;

import java.io.FileOutputStream;
import java.io.IOException;

public class BASSenc_MP3 {
    /** The proc is not called: the MP3 goes where BASS_Encode_CastInit sends it. */
    public static int BASS_Encode_MP3_Start(int handle, String options, int flags, Object proc, Object user) {
        BASS.Channel source = BASS.get(handle, BASS.Channel.class);
        return source == null ? 0 : new BASSenc.Encoder(source, options, null).handle;
    }

    public static int BASS_Encode_MP3_StartFile(int handle, String options, int flags, String filename) {
        BASS.Channel source = BASS.get(handle, BASS.Channel.class);
        if (source == null) return 0;
        try {
            return new BASSenc.Encoder(source, options, new FileOutputStream(filename)).handle;
        } catch (IOException e) {
            BASS.fail(BASS.BASS_ERROR_CREATE);
            return 0;
        }
    }
}
