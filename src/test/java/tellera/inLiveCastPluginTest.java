package tellera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.apache.cordova.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Needs Icecast and the microphone's WAV of stubs/start. */
@RunWith(RobolectricTestRunner.class)
public class inLiveCastPluginTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host().start();
    }

    /**
     * Each of these actions has answered by the time exec returns, so waitFor is given no time;
     * expected doubles as the failure message.
     */
    private void reply(String args, String action, String expected) {
        String id = host.exec("inLiveCastPlugin", action, args);
        assertTrue(expected, host.waitFor("<- " + id + " " + expected, 0));
    }

    /**
     * Icecast's JSON status page, read once while the cast runs.
     */
    private static String icecastStatus() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:18000/status-json.xsl").openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void initRejectsEmptyFieldsAndAMissingDevice() {
        // Each empty argument, address, password or title, gets its own code.
        reply("[\"\",\"p\",\"t\"]", "Init", "ERROR \"IN01\"");
        reply("[\"a\",\"\",\"t\"]", "Init", "ERROR \"IN02\"");
        reply("[\"a\",\"p\",\"\"]", "Init", "ERROR \"IN03\"");
        // Without bass.mic there is no recording device; the property is put back in finally so
        // later tests still have one.
        String mic = System.clearProperty("bass.mic");
        try {
            reply("[\"a\",\"p\",\"t\"]", "Init", "ERROR \"IN05\"");
        } finally {
            System.setProperty("bass.mic", mic);
        }
    }

    @Test
    public void startCastsTheMicrophoneToIcecastWithTheTitle() throws Exception {
        reply("[\"127.0.0.1:18000/test-cast\",\"hackme-src\",\"Test Cast\"]", "Init", "OK \"ok\"");
        reply("[]", "Start", "OK \"ok\"");
        // One second lets the source connect and the mount appear before the status is read.
        host.waitMs(1000);
        String status = icecastStatus();
        try (InputStream listener = new URL("http://127.0.0.1:18000/test-cast").openStream()) {
            // readNBytes blocks until 4096 bytes arrive or the stream ends, so a shorter array
            // means the cast stopped sending.
            byte[] mp3 = listener.readNBytes(4096);
            assertEquals(4096, mp3.length);
        }
        // Stop comes before the assertions, so the cast ends even when one fails.
        host.exec("inLiveCastPlugin", "Stop", "[]");
        assertTrue(status, status.contains("\"listenurl\":\"http://localhost:18000/test-cast\""));
        assertTrue(status, status.contains("\"title\":\"Test Cast\""));
        assertTrue(status, status.contains("\"bitrate\":128"));
    }

    @Test
    public void wrongPasswordGivesEC06() {
        reply("[\"127.0.0.1:18000/test-denied\",\"wrong\",\"Denied\"]", "Init", "OK \"ok\"");
        // The wrong password only shows at Start, when the server is contacted; Init still answers
        // OK.
        reply("[]", "Start", "ERROR \"EC06\"");
    }

    @Test
    public void recordWritesAnMp3FileThatStopCompletes() throws Exception {
        File mp3 = File.createTempFile("recording", ".mp3");
        // Record contacts no server, so an address that only has the right shape is enough for
        // Init.
        reply("[\"a:1/m\",\"p\",\"t\"]", "Init", "OK \"ok\"");
        reply("[\"" + mp3 + "\"]", "Record", "OK \"ok:0\"");
        host.waitMs(2000);
        host.exec("inLiveCastPlugin", "Stop", "[]");
        byte[] bytes = Files.readAllBytes(mp3.toPath());
        // MPEG-1 layer III frames, 128 kbps: about 16 kB a second
        assertEquals(0xFF, bytes[0] & 0xFF);
        assertEquals(0xFB, bytes[1] & 0xFF);
        // Two seconds at 128 kbps is 2 × 16,000 = 32,000 bytes; the range around it allows for
        // timing.
        assertTrue(bytes.length + " bytes", bytes.length > 28000 && bytes.length < 40000);
    }

    @Test
    public void recordToAPathThatCannotBeCreatedGivesES09() {
        reply("[\"a:1/m\",\"p\",\"t\"]", "Init", "OK \"ok\"");
        // A path whose folder does not exist makes Record fail with ES09; Stop still runs so
        // nothing is left open.
        reply("[\"/no/such/folder/x.mp3\"]", "Record", "ERROR \"ES09\"");
        host.exec("inLiveCastPlugin", "Stop", "[]");
    }

    @Test
    public void encoderNotificationsReachSetCastNotify() throws Exception {
        // Registered before Init and kept open, so it hears EN05 when each session stops.
        String notify = host.exec("inLiveCastPlugin", "SetCastNotify", "[]");
        reply("[\"127.0.0.1:18000/test-notify\",\"hackme-src\",\"Notify\"]", "Init", "OK \"ok\"");
        reply("[]", "Start", "OK \"ok\"");
        host.exec("inLiveCastPlugin", "Stop", "[]");
        assertTrue(host.waitFor("<- " + notify + " OK \"EN05\"", 1000));
        // the same callback hears the next session too
        host.printed.clear();
        reply("[\"a:1/m\",\"p\",\"t\"]", "Init", "OK \"ok\"");
        reply("[\"" + File.createTempFile("recording", ".mp3") + "\"]", "Record", "OK \"ok:0\"");
        host.exec("inLiveCastPlugin", "Stop", "[]");
        assertTrue(host.waitFor("<- " + notify + " OK \"EN05\"", 1000));
    }
}
