/*
 * Runs chat socket.io connections in a started service, driven by intents from ChatPlugin whose
 * "cmd" extra is connect, emit or disconnect. Each socket is kept in a map under a caller-chosen
 * id. connect builds an https URL with the token as a query parameter, replaces any socket with
 * the same id, shows an ongoing foreground notification and binds a fixed set of events. Every
 * bound event is sent back as an in-package broadcast that ChatPlugin's receiver relays to
 * JavaScript. When the last socket is removed, the foreground notification is dropped, and a
 * disconnect command also stops the service.
 */
package com.brisatra.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ChatService extends Service {
    private static final String TAG = "ChatService";

    private static final String CH_ID = "inlive_chat_sync";
    private static final int NOTIF_ID = 7711;

    /**
     * Holds at most one socket per id, because connect disconnects the old one first; an empty map
     * means foreground mode is no longer needed.
     */
    private final Map<String, Socket> sockets = new ConcurrentHashMap<>();

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart by the system delivers a null intent; the service then only stays
        // running.
        if (intent == null) return START_STICKY;
        String cmd = intent.getStringExtra("cmd");
        String socketId = intent.getStringExtra("socketId");

        if ("connect".equals(cmd)) {
            String host = intent.getStringExtra("host");
            int port = intent.getIntExtra("port", -1);
            String channelId = intent.getStringExtra("channelId");
            String token = intent.getStringExtra("token");
            boolean reconnection = intent.getBooleanExtra("reconnection", true);
            int reconnectionDelay = intent.getIntExtra("reconnectionDelay", 1000);
            int reconnectionDelayMax = intent.getIntExtra("reconnectionDelayMax", 5000);
            int reconnectionAttempts = intent.getIntExtra("reconnectionAttempts", 100);
            String scheme = "https";

            // Ports above zero are appended, so 8443 gives ":8443", while the plugin's fallback of
            // -1, or 0, adds nothing.
            String base = scheme + "://" + host + (port > 0 ? ":" + port : "");
            // A channelId of "room1" becomes "/room1"; socket.io reads this URL path as the
            // namespace, separate from the "/socket.io" transport path.
            String path = (channelId.startsWith("/") ? channelId : "/" + channelId);

            String finalUri = base + path;
            try {
                // The token is URL-encoded; if encoding throws, the URI keeps no token parameter.
                finalUri += "?token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8");
            } catch (Exception e) {
                // ignore
            }

            // 연결 전에 알림 채널 목록 로그
            dumpChannels();

            connect(socketId, finalUri, "/socket.io", true, new String[]{"websocket"},
                    reconnection, reconnectionDelay, reconnectionDelayMax, reconnectionAttempts);
        } else if ("emit".equals(cmd)) {
            String event = intent.getStringExtra("event");
            String payload = intent.getStringExtra("payload"); // JSON 원본
            emit(socketId, event, payload);
        } else if ("disconnect".equals(cmd)) {
            disconnect(socketId);
            // The service stops itself only when this was the last socket; other ids stay
            // connected.
            if (sockets.isEmpty()) stopSelf();
        }
        return START_STICKY;
    }

    private void startAsForeground(String statusText) {
        // The same id is reused, so repeated calls update one notification rather than adding
        // more.
        startForeground(NOTIF_ID, buildOngoing(statusText));
    }

    private void stopForegroundSafe() {
        // Passing true also removes the notification; failures are ignored so teardown continues.
        try { stopForeground(true); } catch (Throwable ignore) {}
    }

    private void connect(String socketId, String serverUrl, String path, boolean secure, String[] transports,
                         boolean reconnection, int reconnectionDelay, int reconnectionDelayMax, int reconnectionAttempts) {
        // 토큰 값은 로그에서 가림
        Log.i(TAG, "CONNECT REQ id=" + socketId + " url=" + serverUrl.replaceAll("token=[^&]*", "token=***") +
                " path=" + path + " transports=" + Arrays.toString(transports) +
                " recon=" + reconnection + " delay=" + reconnectionDelay + "~" + reconnectionDelayMax);

        // Closing any socket with this id first lets a repeated connect replace it. If that
        // empties the map, foreground is dropped briefly and restored below.
        disconnect(socketId);
        IO.Options options = new IO.Options();
        options.secure = secure;
        options.path = (path == null || path.isEmpty()) ? "/socket.io" : path;
        options.transports = (transports != null && transports.length > 0)
                ? transports : new String[]{"websocket"};
        // forceNew gives each id its own connection manager rather than sharing one between
        // sockets to the same server.
        options.forceNew = true;
        options.reconnection = reconnection;
        options.reconnectionDelay = reconnectionDelay;
        options.reconnectionDelayMax = reconnectionDelayMax;
        options.reconnectionAttempts = reconnectionAttempts;
        options.timeout = 10000;

        Socket socket;
        try {
            socket = IO.socket(serverUrl, options);
        } catch (URISyntaxException e) {
            // A malformed URI is reported as connect_error to JavaScript; nothing is stored and
            // foreground is not started.
            broadcast(socketId, Socket.EVENT_CONNECT_ERROR, toJsonString("error","URISyntaxException: " + e.getMessage()));
            return;
        }
        // The socket is stored before its handlers are bound, so emit and disconnect can find it
        // while it is still connecting.
        sockets.put(socketId, socket);
        startAsForeground(null);

        socket.on(Socket.EVENT_CONNECT, args -> {
            Log.i(TAG, "EVENT_CONNECT id=" + socketId);
            broadcast(socketId, Socket.EVENT_CONNECT, "{}");
        });
        socket.on(Socket.EVENT_DISCONNECT, args -> {
            Log.i(TAG, "EVENT_DISCONNECT id=" + socketId);
            broadcast(socketId, Socket.EVENT_DISCONNECT, "{}");
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
            Log.i(TAG, "EVENT_CONNECT_ERROR id=" + socketId);
            broadcast(socketId, Socket.EVENT_CONNECT_ERROR, firstToString(args));
        });
        // Only these named server events are relayed; any other event name is not listened for.
        bindEvent(socket, socketId, "sys");
        bindEvent(socket, socketId, "roomtalk");
        bindEvent(socket, socketId, "whisper");
        bindEvent(socket, socketId, "uptroom");
        bindEvent(socket, socketId, "staff");
        bindEvent(socket, socketId, "unstaff");
        bindEvent(socket, socketId, "banish");
        bindEvent(socket, socketId, "mute");
        bindEvent(socket, socketId, "reloadlevel");
        bindEvent(socket, socketId, "cuagain");
        bindEvent(socket, socketId, "sysmessage");
        bindEvent(socket, socketId, "roomgood");
        bindEvent(socket, socketId, "heartshot");
        // connect() returns at once; the outcome arrives through the connect and connect_error
        // handlers above.
        socket.connect();
    }

    private void emit(String socketId, String event, String payload) {
        Socket s = sockets.get(socketId);
        // An emit for an unknown or already closed id is dropped without any notice.
        if (s == null) return;

        try {
            if (payload == null || payload.isEmpty()) {
                s.emit(event);
            } else {
                // JSON 문자열이면 오브젝트로 전달
                s.emit(event, new JSONObject(payload));
            }
        } catch (Throwable t) {
            // 혹시 객체가 아니면 문자열그대로
            s.emit(event, payload);
        }
    }

    private void disconnect(String socketId) {
        Socket s = sockets.remove(socketId);
        if (s != null) {
            // Listeners are removed before disconnecting, so the socket's own disconnect handler
            // does not broadcast for a deliberate close.
            try { s.off(); } catch (Throwable ignore) {}
            try { s.disconnect(); } catch (Throwable ignore) {}
        }
        // Checked even when the id was unknown, so an empty map always leaves foreground mode.
        if (sockets.isEmpty()) stopForegroundSafe();
    }

    private void broadcast(String socketId, String event, String payload) {
        Intent i = new Intent(ChatPlugin.ACTION_EVENT_BROADCAST);
        // Restricting the package keeps delivery within this app, matching the not-exported
        // receiver in ChatPlugin.
        i.setPackage(getPackageName());
        i.putExtra(ChatPlugin.EXTRA_EVENT, event);
        i.putExtra(ChatPlugin.EXTRA_PAYLOAD, payload == null ? "{}" : payload);
        i.putExtra(ChatPlugin.EXTRA_SOCKET_ID, socketId);
        sendBroadcast(i);
    }

    /**
     * Returns "{}" for no argument or null; a String is passed through; another object is
     * re-serialized if its text parses as a JSON object, otherwise its plain text is used.
     */
    private static String firstToString(Object[] args) {
        if (args == null || args.length == 0) return "{}";
        Object a = args[0];
        if (a == null) return "{}";
        if (a instanceof String) return (String) a;
        try { return new JSONObject(a.toString()).toString(); }
        catch (Throwable ignore) { return String.valueOf(a); }
    }
    private static String toJsonString(String k, String v) {
        try { JSONObject o = new JSONObject(); o.put(k, v); return o.toString(); }
        catch (Throwable ignore) { return "{\""+k+"\":\""+v+"\"}"; }
    }

    /**
     * The low-importance channel has sound, vibration and lights disabled, so the ongoing
     * notification stays quiet; it is created only when missing.
     */
    private void ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel ch = nm.getNotificationChannel(CH_ID);
            if (ch == null) {
                ch = new NotificationChannel(CH_ID, "inLiveChat", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("실시간 채팅 연결 유지");
                ch.enableVibration(false);
                ch.enableLights(false);
                ch.setSound(null, null);
                nm.createNotificationChannel(ch);
            }
        }
    }

    private Notification buildOngoing(String text) {
        // On API 26 and up, the channel must exist before a notification can be posted on it, so
        // it is ensured here.
        ensureChannel();

        // 알림 허용 여부 로그
        NotificationManagerCompat nm = NotificationManagerCompat.from(this);
        // Logs whether the user has notifications enabled; the foreground notification may not be
        // visible when they are disabled.
        Log.i(TAG, "[FGS] notifications enabled=" + nm.areNotificationsEnabled() + " channel=" + CH_ID);

        return new NotificationCompat.Builder(this, CH_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("채팅 연결 유지")
                .setContentText(text == null ? "실시간 연결 유지 중" : text)
                .setOngoing(true)          // 사용자가 스와이프로 제거 못 함
                .setOnlyAlertOnce(true)    // 업데이트 시 재알림 X
                .setSilent(true)           // 무음
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
    }

    private void bindEvent(Socket socket, final String socketId, final String evName) {
        if (socket == null) return;
        // Only the first argument of each event is forwarded, converted by firstToString.
        socket.on(evName, args -> {
            String payload = firstToString(args);
            Log.i(TAG, "EV=" + evName + " id=" + socketId + " first=" + payload);
            broadcast(socketId, evName, payload);
        });
    }

    private void dumpChannels() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // Logs only; the result is not used for any decision.
            for (NotificationChannel ch : nm.getNotificationChannels()) {
                Log.i(TAG, "[FGS] channel: id=" + ch.getId() + " imp=" + ch.getImportance());
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "onTaskRemoved -> disconnect all chat sockets");
        for (Socket s : sockets.values()) {
            try { s.off(); } catch (Throwable ignore) {}
            try { s.disconnect(); } catch (Throwable ignore) {}
        }
        sockets.clear();
        stopSelf(); // 죽여버리기
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        // Foreground mode is dropped first, and any sockets still open are closed so none outlive
        // the service.
        stopForegroundSafe();
        for (Socket s : sockets.values()) {
            try { s.off(); } catch (Throwable ignore) {}
            try { s.disconnect(); } catch (Throwable ignore) {}
        }
        sockets.clear();
        super.onDestroy();
    }
}
