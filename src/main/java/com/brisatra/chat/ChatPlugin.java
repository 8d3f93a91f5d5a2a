/*
 * Bridges JavaScript chat calls to the background ChatService and streams the service's socket
 * events back to the page. execute turns connect, emit and disconnect calls into ChatService
 * intents carrying a "cmd" extra. registerEvents stores one long-lived callback and registers a
 * broadcast receiver. The service broadcasts each socket event, and the receiver forwards it on
 * that callback. onReset and onDestroy close the stream and unregister the receiver, so a new
 * registerEvents call can register again.
 */
package com.brisatra.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatPlugin extends CordovaPlugin {
    private static final String TAG = "ChatPlugin";
    private static final String ACTION_REGISTER   = "registerEvents";
    private static final String ACTION_CONNECT    = "connect";
    private static final String ACTION_EMIT       = "emit";
    private static final String ACTION_DISCONNECT = "disconnect";

    // Service ↔ Plugin 간 내부 통지용(서비스가 쏨)
    static final String ACTION_EVENT_BROADCAST = "com.brisatra.chat.EVENT";
    /**
     * ChatService uses these three keys when it broadcasts events, and the receiver uses them as
     * JSON field names toward JavaScript.
     */
    static final String EXTRA_EVENT    = "event";
    static final String EXTRA_PAYLOAD  = "payload";
    static final String EXTRA_SOCKET_ID= "socketId";

    /**
     * Names the default-importance channel created at plugin start; ChatService's ongoing
     * notification uses its own, separate channel.
     */
    private static final String CHANNEL_INLIVECHAT  = "inliveChat";

    /**
     * Null means no page is listening, and the receiver then drops incoming events; it is set by
     * the first registerEvents call and cleared by onReset.
     */
    private CallbackContext eventStreamCtx; // 브라우저에 이벤트 전달(keepCallback)
    /**
     * Non-null only while registered with the application context.
     */
    private BroadcastReceiver receiver;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callback) throws JSONException {
        Context app = cordova.getContext();

        switch (action) {
            case ACTION_REGISTER: // 이벤트 스트림 등록 (이미 등록돼 있으면 중복 방지)
                // Only the first caller becomes the event stream; later callers get a kept
                // NO_RESULT and receive no events until onReset clears the slot.
                if (this.eventStreamCtx == null) {
                    this.eventStreamCtx = callback;
                    registerReceiver(app);
                    // 초기 핸드셰이크
                    try {
                        JSONObject msg = new JSONObject();
                        // The "_ready" event tells JavaScript the stream is live before any socket
                        // event arrives; its payload is the string "{}", not an object.
                        msg.put(EXTRA_EVENT, "_ready");
                        msg.put(EXTRA_PAYLOAD, "{}");
                        PluginResult pr = new PluginResult(PluginResult.Status.OK, msg);
                        // keepCallback lets this one callback carry every later event instead of
                        // closing after the first result.
                        pr.setKeepCallback(true);
                        callback.sendPluginResult(pr);
                    } catch (JSONException ignore) {}
                } else {
                    PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
                    pr.setKeepCallback(true);
                    callback.sendPluginResult(pr);
                }
                return true;

            case ACTION_CONNECT: {
                JSONObject opts = args.getJSONObject(0);

                // 토큰은 로그에 남기지 않음
                JSONObject logged = new JSONObject(opts.toString());
                if (logged.has("token")) logged.put("token", "***");
                Log.i(TAG, "CONNECT args=" + logged.toString());

                Intent intent = new Intent(app, ChatService.class);
                intent.putExtra("cmd", "connect");
                intent.putExtra("socketId", opts.optString("socketId"));
                intent.putExtra("host", opts.optString("host", ""));
                // If optInt yields a negative value, the string form is parsed; if that fails,
                // port stays -1, and the service then builds the URL without a port.
                int port = opts.optInt("port", -1);
                if (port < 0) {
                    try { port = Integer.parseInt(opts.optString("port","-1")); } catch (Throwable ignore) {}
                }
                intent.putExtra("port", port);
                intent.putExtra("channelId", opts.optString("channelId",""));
                intent.putExtra("token", opts.optString("token",""));
                // Unspecified reconnection options default to on, 1000 ms initial delay, 5000 ms
                // cap and 100 attempts, matching the service's own defaults.
                intent.putExtra("reconnection", opts.optBoolean("reconnection", true));
                intent.putExtra("reconnectionDelay", opts.optInt("reconnectionDelay", 1000));
                intent.putExtra("reconnectionDelayMax", opts.optInt("reconnectionDelayMax", 5000));
                intent.putExtra("reconnectionAttempts", opts.optInt("reconnectionAttempts", 100));
                app.startService(intent);
                callback.success();
                return true;
            }

            case ACTION_EMIT: {
                String socketId = args.optString(0, null);
                String event    = args.optString(1, "");
                // A missing or JSON-null third argument becomes null, and the service then emits
                // the event with no payload.
                String payload  = args.isNull(2) ? null : args.optString(2, null);

                Intent i = new Intent(app, ChatService.class);
                i.putExtra("cmd", "emit");
                i.putExtra("socketId", socketId);
                i.putExtra("event", event);
                i.putExtra("payload", payload); // 원본 그대로
                // startService may throw IllegalStateException when the app may not start
                // services. The message is then lost, and JS gets an error.
                try {
                    app.startService(i);
                } catch (IllegalStateException ise) {
                    Log.w(TAG, "startService(emit) failed", ise);
                    callback.error("startService(emit) failed");
                    return true;
                }
                callback.success();
                return true;
            }

            case ACTION_DISCONNECT: {
                String socketId = args.optString(0, null);
                Intent i = new Intent(app, ChatService.class);
                i.putExtra("cmd", "disconnect");
                i.putExtra("socketId", socketId);
                try {
                    app.startService(i);
                } catch (IllegalStateException ise) {
                    Log.w(TAG, "startService(disconnect) failed", ise);
                    callback.error("startService(disconnect) failed");
                    return true;
                }
                callback.success();
                return true;
            }
        }
        // Unknown actions return false, so Cordova reports the call as not handled.
        return false;
    }

    private void registerReceiver(Context ctx) {
        if (receiver != null) return;
        // Each matching broadcast is sent to JavaScript as {event, payload, socketId}, with the
        // callback kept open.
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                if (eventStreamCtx == null) return;
                if (!ACTION_EVENT_BROADCAST.equals(intent.getAction())) return;
                try {
                    JSONObject msg = new JSONObject();
                    msg.put(EXTRA_EVENT, intent.getStringExtra(EXTRA_EVENT));
                    msg.put(EXTRA_PAYLOAD, intent.getStringExtra(EXTRA_PAYLOAD));
                    msg.put(EXTRA_SOCKET_ID, intent.getStringExtra(EXTRA_SOCKET_ID));
                    PluginResult pr = new PluginResult(PluginResult.Status.OK, msg);
                    pr.setKeepCallback(true);
                    eventStreamCtx.sendPluginResult(pr);
                } catch (JSONException ignore) {}
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_EVENT_BROADCAST);
        // On API 33 and up, the not-exported flag is passed at registration; older levels lack
        // this overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onReset() {
        super.onReset();
        // A final NO_RESULT without keepCallback releases the JavaScript callback before the field
        // is cleared.
        if (eventStreamCtx != null) {
            PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
            pr.setKeepCallback(false);
            eventStreamCtx.sendPluginResult(pr);
            eventStreamCtx = null;
        }
        if (receiver != null) {
            // Unregister failures are ignored, so reset still clears the field and leaves a later
            // registration possible.
            try { cordova.getContext().unregisterReceiver(receiver); } catch (Throwable ignore) {}
            receiver = null;
        }
    }

    private void ensureNotifChannels(Context app) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

            // inliveChat 채널
            NotificationChannel inlive = nm.getNotificationChannel(CHANNEL_INLIVECHAT);
            // The channel is created only when it does not exist, so settings of an existing
            // channel are left as they are.
            if (inlive == null) {
                inlive = new NotificationChannel(
                        CHANNEL_INLIVECHAT,
                        "inLiveChat",
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                inlive.setDescription("inLiveChat");  // 채널 설명
                inlive.enableVibration(true);
                inlive.enableLights(true);
                // 기본 알림음 사용 (sound null => 채널 기본)
                nm.createNotificationChannel(inlive);
            }

        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Context app = cordova.getContext();
        // Runs once when the plugin is initialized, before any execute call.
        ensureNotifChannels(app);
    }

    @Override
    public void onDestroy() {
        // Reuses onReset so the stream and the receiver are torn down the same way on destroy.
        onReset();
        super.onDestroy();
    }
}
