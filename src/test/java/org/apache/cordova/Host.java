/*
 * Runs MainActivity under Robolectric and gives tests and the calls-file runner one set of entry
 * points: exec for the page's plugin calls, answerPermission, press and media for the user, and
 * waitMs and waitFor for passing time. start swaps the web view inside PluginManager for a proxy,
 * so each result a plugin sends is appended to printed, which waitFor and the tests search.
 * Robolectric only records service start and stop requests; waitMs turns them into
 * ServiceController lifecycles kept per class name, while idling the main looper. start must run
 * before any other method, since every other method uses activity or plugins.
 */
package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.webkit.ServiceWorkerController;

import com.brisatra.android.radio.MainActivity;
import com.brisatra.mediafgs.PlayerService;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's host, a stand-in for the phone: it starts MainActivity under Robolectric and then plays
 * the page's JavaScript and the phone's user, one line of the calls file named by -Dcalls each:
 * "FEATURE ACTION JSON_ARGS", "wait MS", "allow", "deny", "press N", "media play|pause|stop", "show".
 * Every result sent to a call's callback is printed when it comes. The tests drive the app through it.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    /** Robolectric has no WebView provider, so Cordova's web view client gets a do-nothing controller. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        /**
         * As a Robolectric shadow, this answers ServiceWorkerController.getInstance with a
         * controller that returns null settings and ignores any client.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public android.webkit.ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(android.webkit.ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Set by start; null until then.
     */
    public MainActivity activity;
    public PluginManager plugins;
    /**
     * Synchronized because results can be sent from plugin threads while the test thread searches
     * the list.
     */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    /**
     * Running services keyed by class name; an entry exists from the first delivered start until a
     * stop or stopSelf destroys it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts exec calls across all features; it numbers callback ids and is passed as each service
     * start id.
     */
    private int calls;
    /**
     * Indexed by a playback state code, so it names codes 0 to 3 only.
     */
    private static final String[] STATES = {"NONE", "STOPPED", "PAUSED", "PLAYING"};

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.isBlank()) perform(line.trim());
        }
        waitMs(100);
    }

    public Host start() throws Exception {
        // setup takes the activity through create, start and resume, so MainActivity has loaded
        // its URL and built the plugin manager.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        plugins = activity.appView.getPluginManager();
        // The page's side of the bridge: every result sent to a callback is printed when it comes.
        Field app = PluginManager.class.getDeclaredField("app");
        app.setAccessible(true);
        CordovaWebView webView = (CordovaWebView) app.get(plugins);
        // The proxy forwards every call to the real web view unchanged; it only prints
        // sendPluginResult first, as "<- id STATUS message", with " (kept)" when the callback
        // stays open.
        app.set(plugins, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CordovaWebView.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        PluginResult r = (PluginResult) args[0];
                        // getStatus returns the status's ordinal, which values() turns back into
                        // its name, e.g. OK or NO_RESULT.
                        print("<- " + args[1] + " " + PluginResult.Status.values()[r.getStatus()] + " "
                                + r.getMessage() + (r.getKeepCallback() ? " (kept)" : ""));
                    }
                    return method.invoke(webView, args);
                }));
        return this;
    }

    public void perform(String line) throws Exception {
        // At most three parts, so JSON arguments that contain spaces stay whole in w[2]; e.g.
        // "ChatPlugin disconnect [\"a\"]" gives feature, action and args, and a line without args
        // gets "[]".
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "wait": waitMs(Long.parseLong(w[1])); break;
            case "allow": case "deny": answerPermission(w[0].equals("allow")); break;
            case "press": press(Integer.parseInt(w[1])); break;
            case "media": media(w[1]); break;
            case "show": show(); break;
            // Any word other than the listed commands is taken as a feature name.
            default: exec(w[0], w[1], w.length > 2 ? w[2] : "[]");
        }
    }

    /** Hands the call to Cordova's PluginManager as its JavaScript bridge does; returns its callback id. */
    public String exec(String feature, String action, String args) {
        // The counter is shared, so ids run across features: a first PlayerFGSPlugin call after
        // one ChatPlugin call gets PlayerFGSPlugin2.
        String id = feature + (++calls);
        print("-> " + id + " " + action + " " + args);
        plugins.exec(feature, action, id, args);
        // waitMs(0) still makes one pass, so main-thread work and service starts caused by the
        // call are done before exec returns.
        waitMs(0);
        return id;
    }

    /** Waits up to ms milliseconds for a printed line that contains text. */
    public boolean waitFor(String text, long ms) {
        // With ms of 0 only lines already printed count, apart from one more pass when the clock
        // has not yet ticked past end.
        long end = System.currentTimeMillis() + ms;
        while (printed.stream().noneMatch(line -> line.contains(text))) {
            if (System.currentTimeMillis() > end) return false;
            waitMs(20);
        }
        return true;
    }

    /** Lets ms milliseconds pass with the main looper running and services delivered as Android does. */
    public void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        // A do-while, so even 0 ms makes one pass of delivering services and idling the looper.
        do {
            deliverServices();
            // Advances the main looper's clock by 10 ms and runs what falls due; services are
            // delivered before and after, so requests made by those tasks are handled in the same
            // pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            deliverServices();
            // Real time sleeps too, at most 10 ms a pass, so threads outside the looper can
            // progress; an interrupt ends the wait early.
            try { Thread.sleep(Math.min(10, Math.max(0, end - System.currentTimeMillis()))); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    private void deliverServices() {
        Application context = RuntimeEnvironment.getApplication();
        // Stops are handled before starts: a stopped service is destroyed and forgotten, so a
        // later start in the same pass creates a new instance.
        for (Intent i; (i = shadowOf(context).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> c = services.remove(i.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        for (Intent i; (i = shadowOf(context).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            try {
                // The first start of a class builds and creates its service; later starts reuse it
                // and only deliver a new command.
                if (c == null) services.put(name, c = Robolectric.buildService((Class<Service>) Class.forName(name), i).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            c.withIntent(i).startCommand(0, calls);
        }
        // A service that called stopSelf is destroyed and dropped here, as Android would.
        services.values().removeIf(c -> {
            if (!shadowOf(c.get()).isStoppedBySelf()) return false;
            c.destroy();
            return true;
        });
    }

    public Service service(Class<? extends Service> type) {
        // Null when the service has not been started or has since been destroyed.
        ServiceController<? extends Service> c = services.get(type.getName());
        return c == null ? null : c.get();
    }

    public void answerPermission(boolean allow) {
        // Answers the most recent permission request, so a request must have been made since the
        // last answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the application as well makes later permission checks see the grant, not
        // just this callback.
        if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        waitMs(0);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    public void press(int button) throws Exception {
        // The newest notification by its when time; at least one must be posted, and button is a
        // zero-based index into its actions.
        Notification last = notifications().stream().max((a, b) -> Long.compare(a.when, b.when)).get();
        last.actions[button].actionIntent.send();
        waitMs(0);
    }

    /** What the system does for a headset or lock-screen control: the session's callback gets it. */
    public void media(String command) {
        MediaSessionCompat.Callback callback = sessionCallback();
        if (command.equals("play")) callback.onPlay();
        else if (command.equals("pause")) callback.onPause();
        else callback.onStop();
        waitMs(0);
    }

    public MediaSessionCompat session() {
        Service player = service(PlayerService.class);
        // Read from PlayerService's private mediaSession field; null while no player service runs.
        return player == null ? null : (MediaSessionCompat) field(player, "mediaSession");
    }

    private MediaSessionCompat.Callback sessionCallback() {
        // MediaSessionCompat keeps its callback behind its mImpl object, whose getCallback method
        // returns it.
        Object impl = field(session(), "mImpl");
        try {
            return (MediaSessionCompat.Callback) impl.getClass().getMethod("getCallback").invoke(impl);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A private field of o or of a class it extends. */
    private static Object field(Object o, String name) {
        // Walks up from the object's own class, so a field declared in a superclass is found too.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // Reached only when no class up to Object declares the name.
        throw new IllegalStateException("no field " + name);
    }

    public void show() {
        for (Notification n : notifications()) {
            StringBuilder actions = new StringBuilder();
            // A notification without actions prints none rather than failing.
            for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) actions.append(" [").append(a.title).append("]");
            print("notification channel=" + n.getChannelId() + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
        }
        List<String> channels = new ArrayList<>();
        for (NotificationChannel c : notificationManager().getNotificationChannels()) channels.add(c.getId());
        print("channels " + channels);
        MediaSessionCompat session = session();
        if (session != null) {
            // The title comes from the session's stored metadata, and the state code is named
            // through STATES.
            MediaMetadataCompat meta = (MediaMetadataCompat) field(field(session, "mImpl"), "mMetadata");
            print("media session title=" + (meta == null ? null : meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    + " state=" + STATES[session.getController().getPlaybackState().getState()]);
        }
    }

    private void print(String line) {
        // Kept for waitFor and the tests, and echoed to standard output.
        printed.add(line);
        System.out.println(line);
    }
}
