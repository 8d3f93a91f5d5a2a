/*
 * Bridges JavaScript calls to a media service: execute turns start, stop and update requests into
 * intents for PlayerService, passing the options as a JSON string extra, and it can also report
 * the system music volume. Start and stop share a 300 ms debounce. On Android 13 and above, start
 * first asks for notification permission and then starts the service whether or not the permission
 * was granted. A JavaScript handler registered through setActionHandler stays open and receives
 * play, pause, stop and tap strings, which a lazily registered receiver forwards from app-internal
 * broadcasts. onReset and onDestroy unregister that receiver and drop the handler.
 */
package com.brisatra.mediafgs;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerFGSPlugin extends CordovaPlugin {

    private static final String TAG = "PlayerFGSPlugin";
    /**
     * Request code that links onRequestPermissionResult back to the notification permission
     * request.
     */
    private static final int REQ_POST_NOTI = 8803;

    /**
     * Kept-open callback set by setActionHandler; emitToJs sends every event through it, and a new
     * setActionHandler call replaces the old one.
     */
    private CallbackContext actionCallback;           // 액션 콜백
    /**
     * Non-null only while registered, so the null check blocks a second registration; onReset
     * clears it.
     */
    private BroadcastReceiver actionReceiver;         // 브로드캐스트 수신기

    // ===== 스팸 가드(디바운스 300ms) =====
    private long lastStartOrStopAt = 0L;
    /**
     * Returns true when called within 300 ms of the last accepted start or stop; the timestamp
     * only moves on accepted calls, so with a start at 1000 ms, a stop at 1200 ms is dropped while
     * a stop at 1300 ms passes.
     */
    private boolean debounce() {
        long now = System.currentTimeMillis();
        if (now - lastStartOrStopAt < 300) return true;
        lastStartOrStopAt = now;
        return false;
    }

    // ===== 알림 권한 요청 대기 콜백 =====
    private CallbackContext pendingPermCallback;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callback) throws JSONException {
        final Context context = this.cordova.getContext();

        switch (action) {

            case "start": {
                Log.v(TAG, "start()");
                if (debounce()) {
                    Log.v(TAG, "debounced");
                    // A debounced call still reports success, so JS cannot tell that it was
                    // dropped.
                    callback.success();
                    return true;
                }

                // optJSONObject yields null if the first argument is not an object;
                // startServiceWithOpts_FG then sends "{}".
                final JSONObject opts = args != null && args.length() > 0 ? args.optJSONObject(0) : new JSONObject();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    int permissionCheck = ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        // The wrapper's success and error both start the service and resolve the
                        // JS call with success, so a denied permission never makes start fail.
                        requestPostNotificationsPermission(new CallbackContext("req", webView) {
                            @Override
                            public void success() {
                                startServiceWithOpts_FG(context, opts);
                                callback.success(); // 우리 쪽은 성공으로 받음
                            }

                            @Override
                            public void error(String message) {
                                startServiceWithOpts_FG(context, opts);
                                callback.success(); // 권한 거부여도 success
                            }
                        });
                        // The JS callback resolves later, when the wrapper fires from
                        // onRequestPermissionResult.
                        return true; // 비동기 콜백으로 처리
                    }
                }

                // 이미 권한 있는 경우(또는 13 미만)
                startServiceWithOpts_FG(context, opts);
                callback.success();
                return true;
            }

            case "stop": {
                Log.v(TAG, "stop()");
                if (debounce()) { Log.v(TAG, "debounced"); callback.success(); return true; }

                // stopService 예외 무시
                try { context.stopService(new Intent(context, PlayerService.class)); } catch (Throwable ignore) {}

                // After stopping, the STOP action is still delivered through startService; unlike
                // the stopService call above, any exception here propagates out of execute.
                Intent sv = new Intent(context, PlayerService.class);
                sv.setAction("com.brisatra.mediafgs.STOP");
                Log.v(TAG, "→ startService(ACTION_STOP)");
                context.startService(sv);

                callback.success();
                return true;
            }

            case "update": {
                Log.v(TAG, "update()");
                // A non-object first argument gives null opts, which becomes "{}" in the extra.
                JSONObject opts = (args != null && args.length() > 0) ? args.optJSONObject(0) : new JSONObject();
                Intent sv = new Intent(context, PlayerService.class);
                sv.setAction("com.brisatra.mediafgs.UPDATE");
                sv.putExtra("extra_json", opts != null ? opts.toString() : "{}");
                Log.v(TAG, "→ startService(ACTION_UPDATE)");
                context.startService(sv);
                callback.success();
                return true;
            }

            case "setActionHandler": {
                Log.v(TAG, "setActionHandler()");
                this.actionCallback = callback;
                // NO_RESULT with keepCallback leaves the JS callback open, so emitToJs can send
                // more results through it later.
                PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
                pr.setKeepCallback(true);
                callback.sendPluginResult(pr);

                // The receiver is registered only once; repeated calls just swap the callback.
                registerActionReceiver();
                return true;
            }

            // ===== 디버그용 =====
            case "_debugEmit": {
                // 서비스 시작 없이 JS로 이벤트 전달
                String cmd = (args != null && args.length() > 0) ? args.optString(0, "tap") : "tap";
                // Goes through emitToJs, so nothing reaches JS unless setActionHandler ran first.
                emitToJs(cmd);
                callback.success();
                return true;
            }

            // 시스템 볼륨 상태(현재/최대/비율)
            case "getSystemVolume": {
                Log.v(TAG, "getSystemVolume()");
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Ratio of current to maximum music volume; for example, 7 of 15 gives about
                // 0.467, and a maximum of 0 yields 0 instead of dividing by zero.
                double ratio = (max > 0) ? ((double) cur / max) : 0d;
                try {
                    JSONObject out = new JSONObject();
                    out.put("current", cur);
                    out.put("max", max);
                    out.put("ratio", ratio);
                    callback.success(out);
                } catch (JSONException e) {
                    callback.error("json");
                }
                return true;
            }

            default:
                // Returning false tells Cordova the action is not handled by this plugin.
                return false;
        }
    }

    // FGS start 시 예외 무시 + 실패 시 update fallback
    private void startServiceWithOpts_FG(Context ctx, JSONObject opts) {
        Intent sv = new Intent(ctx, PlayerService.class);
        sv.setAction("com.brisatra.mediafgs.START");
        sv.putExtra("extra_json", opts != null ? opts.toString() : "{}");

        Log.v(TAG, "→ startForegroundService(ACTION_START)");
        try {
            // ContextCompat calls startForegroundService on Android 8 and above and plain
            // startService below that.
            ContextCompat.startForegroundService(ctx, sv);
        } catch (ForegroundServiceStartNotAllowedException e) {
            // ForegroundServiceStartNotAllowedException extends IllegalStateException, so it must
            // be caught first; both branches fall back to an UPDATE intent with the same JSON and
            // swallow any failure of that fallback.
            Log.e(TAG, "FGS not allowed now; posting UPDATE and ignoring crash", e);
            try {
                // fallback: update로 폴백(예외는 무시)
                Intent uv = new Intent(ctx, PlayerService.class);
                uv.setAction("com.brisatra.mediafgs.UPDATE");
                uv.putExtra("extra_json", opts != null ? opts.toString() : "{}");
                ctx.startService(uv);
            } catch (Throwable ignore) {}
        } catch (IllegalStateException e) {
            // Any other IllegalStateException from the start call takes the same UPDATE fallback.
            Log.e(TAG, "IllegalState while starting FGS; posting UPDATE", e);
            try {
                // fallback: update(예외 무시)
                Intent uv = new Intent(ctx, PlayerService.class);
                uv.setAction("com.brisatra.mediafgs.UPDATE");
                uv.putExtra("extra_json", opts != null ? opts.toString() : "{}");
                ctx.startService(uv);
            } catch (Throwable ignore) {}
        }
    }

    private void registerActionReceiver() {
        // The receiver is registered on the application context, and onReset and onDestroy
        // unregister it with the same context.
        registerActionReceiver(this.cordova.getContext().getApplicationContext());
    }

    private void registerActionReceiver(Context ctx) {
        if (actionReceiver != null) return;
        Log.v(TAG, "registerActionReceiver()");

        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the four filtered actions map to a command; anything else leaves cmd null
                // and nothing is emitted.
                String act = intent.getAction();
                Log.v(TAG, "onReceive: " + act);

                String cmd = null;
                if ("com.brisatra.mediafgs.CMD_PLAY".equals(act)) cmd = "play";
                else if ("com.brisatra.mediafgs.CMD_PAUSE".equals(act)) cmd = "pause";
                else if ("com.brisatra.mediafgs.CMD_STOP".equals(act)) cmd = "stop";
                else if ("com.brisatra.mediafgs.TAP".equals(act)) cmd = "tap";

                if (cmd != null) emitToJs(cmd);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brisatra.mediafgs.CMD_PLAY");
        filter.addAction("com.brisatra.mediafgs.CMD_PAUSE");
        filter.addAction("com.brisatra.mediafgs.CMD_STOP");
        filter.addAction("com.brisatra.mediafgs.TAP");

        // From Android 13 the receiver is flagged not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(actionReceiver, filter);
        }
    }

    private void emitToJs(String cmd) {
        // Events that arrive before setActionHandler, or after onReset clears the callback, are
        // dropped.
        if (actionCallback == null) return;
        PluginResult pr = new PluginResult(PluginResult.Status.OK, cmd);
        // keepCallback lets the same JS callback receive later events as well.
        pr.setKeepCallback(true);
        actionCallback.sendPluginResult(pr);
    }

    private void requestPostNotificationsPermission(CallbackContext cb) {
        // Below Android 13 there is no runtime notification permission, so the callback succeeds
        // at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { cb.success(); return; }
        AppCompatActivity act = cordova.getActivity();
        int granted = ContextCompat.checkSelfPermission(act, android.Manifest.permission.POST_NOTIFICATIONS);
        if (granted == PackageManager.PERMISSION_GRANTED) { cb.success(); return; }
        // The result arrives in onRequestPermissionResult, which resolves the stored callback.
        cordova.requestPermissions(this, REQ_POST_NOTI, new String[]{ android.Manifest.permission.POST_NOTIFICATIONS });
        this.pendingPermCallback = cb;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Success is sent whatever grantResults hold, and the field is cleared so the wrapper
        // fires at most once per stored request.
        if (requestCode == REQ_POST_NOTI && pendingPermCallback != null) {
            try { pendingPermCallback.success(); } catch (Throwable ignore) {}
            pendingPermCallback = null;
        }
    }

    @Override
    public void onReset() {
        super.onReset();
        if (actionReceiver != null) {
            // Unregisters on the same application context used at registration; failures are
            // swallowed and the field is reset either way, so a later setActionHandler can
            // register again.
            try { cordova.getContext().getApplicationContext().unregisterReceiver(actionReceiver); } catch (Throwable ignore) {}
            actionReceiver = null;
        }
        actionCallback = null;
    }

    @Override
    public void onDestroy() {
        // The receiver goes with the page, so the application context no longer holds this plugin.
        onReset();
        super.onDestroy();
    }
}
