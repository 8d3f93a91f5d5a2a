/*
 * Drives ChatPlugin through Host's exec, as the page would call it, against the chat server
 * listening on localhost:18443. Two sockets, a and b, join one channel and emit to it. The
 * server's events come back on the registerEvents callback as kept OK results whose message
 * carries event, payload and socketId. The tests follow that stream and the ChatService and
 * notifications that Host tracks, through relaying, disconnects, a second registration, a reset,
 * an unreachable server and a reused socket id.
 */
package com.brisatra.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.apache.cordova.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Needs the chat server of stubs/start on localhost:18443. */
@RunWith(RobolectricTestRunner.class)
public class ChatPluginTest {
    /**
     * A fresh Host for each test, so printed lines, call numbers and services start empty every
     * time.
     */
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host().start();
    }

    /**
     * The options object that ChatPlugin's connect reads, with socketId chosen by the caller so
     * later emit and disconnect calls can name the socket.
     */
    private String connect(String socketId, String channel) {
        return host.exec("ChatPlugin", "connect", "[{\"socketId\":\"" + socketId + "\",\"host\":\"localhost\",\"port\":18443,"
                + "\"channelId\":\"" + channel + "\",\"token\":\"t\"}]");
    }

    /** Opens the event stream and connects sockets a and b to one channel. */
    private void connectBoth(String channel) {
        // The event stream must be open before connecting, or the connect events would have no
        // callback to reach.
        host.exec("ChatPlugin", "registerEvents", "[]");
        connect("a", channel);
        connect("b", channel);
        // Each socket reports its own connect event, with payload "{}", once the server has
        // accepted it.
        assertTrue(event("connect", "{}", "a") && event("connect", "{}", "b"));
    }

    private boolean event(String event, String payload, String socketId) {
        // Matches the whole printed result, so the event name, the payload string as it appears
        // escaped inside the JSON, and the receiving socket must all agree; the wait is up to five
        // seconds.
        return host.waitFor("{\"event\":\"" + event + "\",\"payload\":\"" + payload + "\",\"socketId\":\"" + socketId + "\"} (kept)", 5000);
    }

    private long count(String text) {
        // Counts printed lines, used to prove that something never arrived rather than waiting for
        // it.
        return host.printed.stream().filter(line -> line.contains(text)).count();
    }

    @Test
    public void connectRelaysServerEventsAndShowsTheOngoingNotification() {
        connectBoth("relay");
        // registerEvents was the test's first exec, so its callback id is ChatPlugin1, and its
        // _ready event carries no socketId.
        assertTrue(host.waitFor("<- ChatPlugin1 OK {\"event\":\"_ready\",\"payload\":\"{}\"} (kept)", 0));
        // The ongoing notification uses the channel inlive_chat_sync, which differs from the
        // inliveChat channel checked in the last test.
        assertEquals("inlive_chat_sync", host.notifications().get(0).getChannelId());

        // The payload is itself a JSON string, so the expected event shows its quotes escaped once
        // more; it reaches b, the other socket in the channel.
        host.exec("ChatPlugin", "emit", "[\"a\",\"roomtalk\",\"{\\\"msg\\\":\\\"hi\\\"}\"]");
        assertTrue(event("roomtalk", "{\\\"msg\\\":\\\"hi\\\"}", "b"));
        host.exec("ChatPlugin", "emit", "[\"b\",\"whisper\",\"psst\"]");
        assertTrue(event("whisper", "psst", "a"));
        // A null payload arrives as "{}".
        host.exec("ChatPlugin", "emit", "[\"b\",\"heartshot\",null]");
        assertTrue(event("heartshot", "{}", "a"));
    }

    @Test
    public void disconnectClosesOneSocketAndTheLastStopsTheService() {
        connectBoth("leave");

        // Only socket a closes, so b still receives; b hears its own sys event, which marks that
        // the message went out.
        host.exec("ChatPlugin", "disconnect", "[\"a\"]");
        host.exec("ChatPlugin", "emit", "[\"b\",\"sys\",\"after\"]");
        assertTrue(event("sys", "after", "b"));
        // The extra 300 ms gives a late delivery to a time to show up before counting it as
        // absent.
        host.waitMs(300);
        assertEquals(0, count("\"event\":\"sys\",\"payload\":\"after\",\"socketId\":\"a\""));
        // With b still open, the service keeps running.
        assertNotNull(host.service(ChatService.class));

        // Closing the last socket stops ChatService and removes its notification.
        host.exec("ChatPlugin", "disconnect", "[\"b\"]");
        assertNull(host.service(ChatService.class));
        assertTrue(host.notifications().isEmpty());
    }

    @Test
    public void secondRegisterEventsGetsNoResultAndResetClosesTheStream() {
        String first = host.exec("ChatPlugin", "registerEvents", "[]");
        // A second registration is answered at once with NO_RESULT and no kept flag, and events
        // keep going only to the first callback.
        String second = host.exec("ChatPlugin", "registerEvents", "[]");
        assertTrue(host.waitFor("<- " + second + " NO_RESULT", 0));
        connect("a", "second");
        assertTrue(event("connect", "{}", "a"));
        assertEquals(1, count("<- " + first + " OK {\"event\":\"connect\""));
        assertEquals(0, count("<- " + second + " OK"));

        // onReset closes the open stream with a final NO_RESULT "No result", after which events
        // are no longer printed, even one from a socket still connected.
        host.plugins.onReset();
        assertTrue(host.waitFor("<- " + first + " NO_RESULT \"No result\"", 0));
        host.exec("ChatPlugin", "emit", "[\"a\",\"sys\",\"late\"]");
        host.waitMs(1000);
        assertEquals(0, count("\"payload\":\"late\""));
        // Closes socket a, which stays connected after the reset.
        host.exec("ChatPlugin", "disconnect", "[\"a\"]");
    }

    @Test
    public void unreachableServerGivesConnectError() {
        host.exec("ChatPlugin", "registerEvents", "[]");
        // reconnection false makes one failed attempt report connect_error; nothing is expected to
        // answer on port 1.
        host.exec("ChatPlugin", "connect", "[{\"socketId\":\"x\",\"host\":\"localhost\",\"port\":1,\"channelId\":\"c\",\"reconnection\":false}]");
        assertTrue(host.waitFor("\"event\":\"connect_error\"", 5000));
        host.exec("ChatPlugin", "disconnect", "[\"x\"]");
    }

    @Test
    public void reusingASocketIdClosesTheOldSocket() {
        connectBoth("old");
        // Connecting again as a to channel new closes a's socket in channel old, and the
        // one-second wait lets that happen first.
        connect("a", "new");
        host.waitMs(1000);
        host.exec("ChatPlugin", "emit", "[\"b\",\"mute\",\"old room\"]");
        // b hears its own mute event, which confirms delivery to channel old, while the count
        // below shows a no longer hears it.
        assertTrue(event("mute", "old room", "b"));
        host.waitMs(300);
        assertEquals(0, count("\"payload\":\"old room\",\"socketId\":\"a\""));
        host.exec("ChatPlugin", "disconnect", "[\"a\"]");
        host.exec("ChatPlugin", "disconnect", "[\"b\"]");
    }

    @Test
    public void initializedPluginHasTheInliveChatChannel() {
        // getPlugin creates the plugin on first request, and its setup creates the inliveChat
        // notification channel.
        host.plugins.getPlugin("ChatPlugin");
        NotificationManager nm = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("inliveChat"));
        assertFalse(nm.getNotificationChannel("inliveChat").getImportance() == NotificationManager.IMPORTANCE_NONE);
    }
}
