/*
 * Drives PlayerFGSPlugin through Host: start, update and stop as the page calls them, permission
 * answers, notification buttons and media session controls as the user gives them. Each test first
 * registers setActionHandler, whose kept callback receives the names of the actions the user
 * takes. Assertions read the posted notification, the PlayerService that Host tracks, and the
 * playback state of the service's media session. start and stop calls closer than 300 ms to the
 * previous one are dropped, so tests that stop a player wait 350 ms first.
 */
package com.brisatra.mediafgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.support.v4.media.session.PlaybackStateCompat;

import org.apache.cordova.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerFGSPluginTest {
    private Host host;
    /**
     * Callback id of setActionHandler; being the first exec of each test it is always
     * PlayerFGSPlugin1.
     */
    private String actions;

    @Before
    public void start() throws Exception {
        host = new Host().start();
        actions = host.exec("PlayerFGSPlugin", "setActionHandler", "[]");
    }

    /**
     * start asks for a permission, and the answer must be given after the call so that a request
     * exists for Host to answer.
     */
    private String startPlayer(String opts, boolean allow) {
        String id = host.exec("PlayerFGSPlugin", "start", opts);
        host.answerPermission(allow);
        return id;
    }

    /**
     * Fails unless exactly one notification is posted, so a duplicate from start and update would
     * be caught.
     */
    private Notification shown() {
        assertEquals(1, host.notifications().size());
        return host.notifications().get(0);
    }

    private int state() {
        // Read through the service's media session; PlaybackStateCompat codes are compared, such
        // as STATE_PLAYING or STATE_PAUSED.
        return host.session().getController().getPlaybackState().getState();
    }

    @Test
    public void startShowsTheMediaNotificationAndSession() {
        // channelId picks the notification channel; title and text become the notification's title
        // and text.
        String id = startPlayer("[{\"title\":\"Morning\",\"text\":\"Live\",\"artist\":\"Kim\",\"channelId\":\"radio\"}]", true);
        assertTrue(host.waitFor("<- " + id + " OK", 0));
        Notification n = shown();
        assertEquals("radio", n.getChannelId());
        assertEquals("Morning", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Live", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // While playing and with the stop button shown there are three actions; update below turns
        // stop off and sees two.
        assertEquals(3, n.actions.length);
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        // The service runs in the foreground with this notification.
        assertTrue(shadowOf(host.service(PlayerService.class)).getLastForegroundNotification() != null);
        // show prints the media session's metadata title and state, so both must follow the
        // options given to start.
        host.show();
        assertTrue(host.waitFor("media session title=Morning state=PLAYING", 0));
    }

    @Test
    public void startGoesOnWhenThePermissionIsDenied() {
        // A denied permission still lets start answer OK and post its notification.
        String id = startPlayer("[{\"title\":\"Denied\"}]", false);
        assertTrue(host.waitFor("<- " + id + " OK", 0));
        assertEquals("Denied", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void updateFollowsTheNewOptions() {
        startPlayer("[{\"title\":\"Morning\"}]", true);
        host.exec("PlayerFGSPlugin", "update", "[{\"title\":\"Evening\",\"playing\":false,\"showStop\":false}]");
        Notification n = shown();
        assertEquals("Evening", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(2, n.actions.length);
        // playing false pauses the media session as well as changing the buttons.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
    }

    @Test
    public void malformedOptionsKeepTheDefaults() {
        // A first argument that is not an object leaves every option at its default: the default
        // title, all three buttons and the playing state.
        startPlayer("[\"not an object\"]", true);
        Notification n = shown();
        assertEquals("InLive 재생 중", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(3, n.actions.length);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }

    @Test
    public void stopEndsTheServiceAndTheNotification() {
        startPlayer("[{}]", true);
        // Waiting 350 ms moves past the 300 ms window after start, so this stop is not dropped.
        host.waitMs(350);
        host.exec("PlayerFGSPlugin", "stop", "[]");
        assertNull(host.service(PlayerService.class));
        assertTrue(host.notifications().isEmpty());
    }

    @Test
    public void startOrStopWithin300msOfTheLastIsDropped() {
        startPlayer("[{}]", true);
        // This stop comes within 300 ms of start and is ignored, so the service keeps running.
        host.exec("PlayerFGSPlugin", "stop", "[]");
        assertNotNull(host.service(PlayerService.class));
        host.waitMs(350);
        // After 350 ms a stop goes through; the start right after it falls inside that stop's
        // window and is dropped, leaving no service.
        host.exec("PlayerFGSPlugin", "stop", "[]");
        assertNull(host.service(PlayerService.class));
        host.exec("PlayerFGSPlugin", "start", "[{}]");
        assertNull(host.service(PlayerService.class));
    }

    @Test
    public void buttonsAndMediaControlsReachTheActionHandler() throws Exception {
        startPlayer("[{}]", true);
        // Button index 1 of the three is pause; the handler hears "pause".
        host.press(1);
        assertTrue(host.waitFor("<- " + actions + " OK \"pause\" (kept)", 0));
        // Media controls both report to the handler and set the session's state: play gives
        // PLAYING, pause gives PAUSED.
        host.media("play");
        assertTrue(host.waitFor("<- " + actions + " OK \"play\" (kept)", 0));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        host.media("pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        host.media("stop");
        assertTrue(host.waitFor("<- " + actions + " OK \"stop\" (kept)", 0));
    }

    @Test
    public void debugEmitReachesTheActionHandler() {
        // _debugEmit passes its string straight to the action handler, with no player started.
        host.exec("PlayerFGSPlugin", "_debugEmit", "[\"tap\"]");
        assertTrue(host.waitFor("<- " + actions + " OK \"tap\" (kept)", 0));
    }

    @Test
    public void systemVolumeGivesCurrentMaxAndRatio() {
        AudioManager audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
        // STREAM_MUSIC is set to 6 first, so current is known; ratio is current divided by max,
        // e.g. 6 of 15 would give 0.4, printed as Java prints a double.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        String id = host.exec("PlayerFGSPlugin", "getSystemVolume", "[]");
        assertTrue(host.waitFor("<- " + id + " OK {\"current\":6,\"max\":" + max + ",\"ratio\":" + (6.0 / max) + "}", 0));
    }
}
