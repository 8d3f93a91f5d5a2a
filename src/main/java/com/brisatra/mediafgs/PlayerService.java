/*
 * Runs a foreground service that shows a media-style notification tied to a media session, and
 * forwards play, pause and stop requests to the app's own package as broadcasts instead of acting
 * on them itself. Callers start it with an action and an optional JSON string extra. The JSON is
 * kept in lastOptsJson and reused when later commands lack it, and buildNotificationFromOpts turns
 * it into the notification while also refreshing session metadata, the channel and the playback
 * state. isInForeground records whether startForeground has succeeded, so each command path
 * promotes the service only when needed. The session is created in onCreate and released on task
 * removal or destroy.
 */
package com.brisatra.mediafgs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

/**
 * Minimal MediaStyle notification service; player commands are sent to the app as broadcasts.
 */
public class PlayerService extends Service {
  private static final String TAG = "PlayerService";

  // Service entry actions
  public static final String ACTION_START  = "com.brisatra.mediafgs.START";
  /**
   * ACTION_TAP has no branch in onStartCommand, so it takes the default path, which only makes
   * sure the service is in the foreground.
   */
  public static final String ACTION_UPDATE = "com.brisatra.mediafgs.UPDATE";
  public static final String ACTION_STOP   = "com.brisatra.mediafgs.STOP";
  public static final String ACTION_TAP    = "com.brisatra.mediafgs.TAP";

  // Broadcast commands sent to the app package
  public static final String ACTION_CMD_PLAY  = "com.brisatra.mediafgs.CMD_PLAY";
  public static final String ACTION_CMD_PAUSE = "com.brisatra.mediafgs.CMD_PAUSE";
  public static final String ACTION_CMD_STOP  = "com.brisatra.mediafgs.CMD_STOP";

  /**
   * Value is a JSON object string; the keys read from it are the optString/optBoolean names in
   * buildNotificationFromOpts, plus "playing" in parsePlaying.
   */
  public static final String EXTRA_JSON = "extra_json";

  /**
   * Shared by the bootstrap notification and by full notifications whose options give no
   * "channelId". ensureNotificationChannel creates it only when it is absent.
   */
  private static final String DEFAULT_CHANNEL_ID = "media_fgs_v2";
  /**
   * One id for startForeground, notify and cancel, so every build replaces the same visible
   * notification rather than adding a second one.
   */
  private static final int NOTIF_ID = 17004;

  /**
   * Persists across commands. An UPDATE without EXTRA_JSON repeats the previous options, and the
   * initial "{}" yields all defaults.
   */
  private String lastOptsJson = "{}";
  /**
   * Set only after a startForeground call returns, and cleared on STOP and in onDestroy. A failed
   * promotion therefore leaves it false, so the next command tries again.
   */
  private boolean isInForeground = false; // track meaningful foreground state
  /**
   * Becomes null after release in stopPlaybackAndRelease or onDestroy, which is why every later
   * use checks it first.
   */
  private MediaSessionCompat mediaSession;

  @Override
  public void onCreate() {
    super.onCreate();

    // Initialize MediaSession
    mediaSession = new MediaSessionCompat(this, "inlive-media-session");
    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    mediaSession.setActive(true);
    // Placeholder metadata; the first buildNotificationFromOpts call replaces it with the title
    // and artist from the options.
    mediaSession.setMetadata(
        new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "InLive")
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "")
            .build()
    );

    // Notification channel for Android O+
    ensureNotificationChannel();

    // Build session content intent (to open activity on session tap)
    Intent contentIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // Falls back to an explicit activity when the package has no launcher entry; the same fallback
    // is repeated in buildNotificationFromOpts and bringAppToFront.
    if (contentIntent == null) {
      contentIntent = new Intent(this, com.brisatra.android.radio.MainActivity.class);
      contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    }
    contentIntent.setAction(Intent.ACTION_VIEW);
    contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // Request code 1000 keeps this PendingIntent separate from the notification's content intent
    // (code 100), although both wrap the same launch intent.
    PendingIntent tapPI = PendingIntent.getActivity(this, 1000, contentIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    mediaSession.setSessionActivity(tapPI);

    // Session Callback: broadcast these commands to the app
    mediaSession.setCallback(new MediaSessionCompat.Callback() {
      @Override public void onPlay() {
        // Each callback broadcasts only to this package and then publishes the new state right
        // away, without waiting for the app to confirm the command.
        sendBroadcast(new Intent(PlayerService.ACTION_CMD_PLAY).setPackage(getPackageName()).addFlags(Intent.FLAG_RECEIVER_FOREGROUND));
        updatePlaybackState(true);
      }
      @Override public void onPause() {
        sendBroadcast(new Intent(PlayerService.ACTION_CMD_PAUSE).setPackage(getPackageName()).addFlags(Intent.FLAG_RECEIVER_FOREGROUND));
        updatePlaybackState(false);
      }
      @Override public void onStop() {
        sendBroadcast(new Intent(PlayerService.ACTION_CMD_STOP).setPackage(getPackageName()).addFlags(Intent.FLAG_RECEIVER_FOREGROUND));
        // Stop is reported as PAUSED, because updatePlaybackState only knows playing and paused;
        // STOPPED is set only in stopPlaybackAndRelease.
        updatePlaybackState(false);
    }
  });
    mediaSession.setMediaButtonReceiver(null);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent is null when the system restarts this sticky service. The action is then null,
    // which falls through to the default branch.
    String action = (intent != null) ? intent.getAction() : null;

    if (intent != null && intent.hasExtra(EXTRA_JSON)) {
      // getStringExtra can still return null, for example when the extra holds a non-string value;
      // the next line restores "{}" so parsing never sees null.
      lastOptsJson = intent.getStringExtra(EXTRA_JSON);
    }
    if (lastOptsJson == null) lastOptsJson = "{}";

    try {
      // --- START ---
      if (ACTION_START.equals(action)) {
        // START promotes with the bootstrap notification, which needs no JSON parsing and only the
        // default channel. If that throws, the error is logged and the full notification is still
        // posted with notify, but isInForeground stays false.
        try {
          if (!isInForeground) {
            startForeground(NOTIF_ID, buildBootstrapNotification());
            isInForeground = true;
          }
        } catch (Throwable t) {
          Log.e(TAG, "startForeground failed", t);
        }
        // Posted under NOTIF_ID, so it replaces the bootstrap notification in place.
        Notification n = buildNotificationFromOpts(lastOptsJson);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIF_ID, n);
        // start → default true
        updatePlaybackState(parsePlaying(lastOptsJson, true));
        return START_STICKY;
      }

      // --- UPDATE ---
      if (ACTION_UPDATE.equals(action)) {
        // 포그라운드 보장
        if (!isInForeground) {
          // This call has no inner try, unlike START's. A failure here jumps to the outer catch,
          // which tries the promotion once more and swallows any second failure.
          startForeground(NOTIF_ID, buildNotificationFromOpts(lastOptsJson));
          isInForeground = true;
        }
        Notification n = buildNotificationFromOpts(lastOptsJson);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIF_ID, n);
        // playing 값이 없으면 true
        updatePlaybackState(parsePlaying(lastOptsJson, true));
        return START_STICKY;
      }

      // --- STOP (notification action) ---
      if (ACTION_STOP.equals(action)) {
        try {
          // 포그라운드가 아니었다면 먼저 포그라운드로 올린다
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isInForeground) {
            try {
              startForeground(NOTIF_ID, buildNotificationFromOpts(lastOptsJson));
              isInForeground = true;
            } catch (Throwable ignored) {}
          }
          // Removes the notification. The media session stays alive until onDestroy releases it.
          stopForeground(true);
        } catch (Throwable ignored) {}
        isInForeground = false;
        stopSelf();
        return START_STICKY;
      }

      // 알 수 없는 액션에서는 포그라운드 보장
      if (!isInForeground) {
        startForeground(NOTIF_ID, buildNotificationFromOpts(lastOptsJson));
        isInForeground = true;
        updatePlaybackState(parsePlaying(lastOptsJson, true));
      }
      return START_STICKY;

    } catch (Throwable t) {
      // 예외가 나더라도 미포그라운드면 포그라운드 보장
      Log.e(TAG, "onStartCommand error action="+action, t);
      if (!isInForeground) {
        try {
          startForeground(NOTIF_ID, buildNotificationFromOpts(lastOptsJson));
          isInForeground = true;
        } catch (Throwable ignore) {}
      }
      return START_STICKY;
    }
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }

  /**
   * Reads the "opts" extra, a different key from EXTRA_JSON, and returns the fallback when the
   * intent or the extra is null.
   */
  private String safeGetOpts(Intent intent, String fallback) {
    if (intent != null) {
      String v = intent.getStringExtra("opts");
      if (v != null) return v;
    }
    // opts extra가 없으면 fallback 사용
    return fallback;
  }

  /**
   * Apart from returning the notification, this also sets session metadata, creates or updates the
   * channel and publishes the playback state. Example: {"title":"A","showStop":false} gives title
   * A with play and pause buttons, both shown in compact view as indices [0,1].
   */
  private Notification buildNotificationFromOpts(String jsonOpts) {
    // Defaults
    String title = "InLive 재생 중";
    String text  = "백그라운드에서 재생됩니다";
    String smallIcon = "ic_stat_music"; // drawable name
    String largeIcon = null;           // drawable name or null
  String channelId = DEFAULT_CHANNEL_ID;
  String channelName = "Media playback";
  String channelImportance = "LOW"; // MIN, LOW, DEFAULT, HIGH
    boolean showPlay = true, showPause = true, showStop = true;
  // Separate play/pause icons for independent updates
  String iconPlay   = "notif_play";
  String iconPause  = "notif_pause";
    String iconStop   = "notif_stop";
  String artist = "";
  // Track playing state (default true)
  boolean playing = true;

    try {
      // A malformed string throws in the JSONObject constructor before any opt call runs, so every
      // default above is kept. Absent keys keep their defaults one by one, and "largeIcon" stays
      // null when missing.
      JSONObject o = jsonOpts != null ? new JSONObject(jsonOpts) : new JSONObject();
      title = o.optString("title", title);
      text  = o.optString("text",  text);
      smallIcon = o.optString("icon", smallIcon);
  channelId = o.optString("channelId", channelId);
  channelName = o.optString("channelName", channelName);
  channelImportance = o.optString("importance", channelImportance);
      showPlay  = o.optBoolean("showPlay", showPlay);
      showPause = o.optBoolean("showPause", showPause);
      showStop  = o.optBoolean("showStop", showStop);
      artist = o.optString("artist", artist);
      largeIcon = o.optString("largeIcon", largeIcon);
  iconPlay   = o.optString("playIcon",  iconPlay);
  iconPause  = o.optString("pauseIcon", iconPause);
      iconStop  = o.optString("stopIcon",  iconStop);
      playing = o.optBoolean("playing", playing);
    } catch (Throwable e) {
      // keep defaults on malformed opts
    }

    // Update MediaSession metadata
    if (mediaSession != null) {
      MediaMetadataCompat.Builder mb = new MediaMetadataCompat.Builder()
          .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
          .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
      mediaSession.setMetadata(mb.build());
    }

    // Channel for O+
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Matching is case-insensitive, and any unrecognised value falls back to DEFAULT. For
      // example, "low" maps to IMPORTANCE_LOW and "urgent" maps to IMPORTANCE_DEFAULT. Android
      // keeps most user-visible settings of a channel that already exists, so later importance
      // changes for the same id may not take effect.
      int imp = NotificationManager.IMPORTANCE_DEFAULT;
      if ("MIN".equalsIgnoreCase(channelImportance)) imp = NotificationManager.IMPORTANCE_MIN;
      else if ("LOW".equalsIgnoreCase(channelImportance)) imp = NotificationManager.IMPORTANCE_LOW;
      else if ("DEFAULT".equalsIgnoreCase(channelImportance)) imp = NotificationManager.IMPORTANCE_DEFAULT;
      else if ("HIGH".equalsIgnoreCase(channelImportance)) imp = NotificationManager.IMPORTANCE_HIGH;
      NotificationChannel ch = new NotificationChannel(channelId, channelName, imp);
      ch.setSound(null, null);
      ch.enableVibration(false);
      ch.enableLights(false);
      ch.setDescription("Media playback running in foreground");
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      nm.createNotificationChannel(ch);
    }

  // Tap → open app (always BROUGHT to front)
    Intent contentIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (contentIntent == null) {
      // Fallback: app not registered as a launcher
      contentIntent = new Intent(this, com.brisatra.android.radio.MainActivity.class);
      contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    }
    contentIntent.setAction(Intent.ACTION_VIEW);
    contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
      | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    PendingIntent contentPI = PendingIntent.getActivity(this, 100, contentIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    String pkg = getPackageName();
    // The three broadcasts target only this package, as the session callbacks do. Their request
    // codes of 101 to 103 keep each PendingIntent distinct.
    PendingIntent playPI  = PendingIntent.getBroadcast(this, 101,  new Intent(ACTION_CMD_PLAY).setPackage(pkg).addFlags(Intent.FLAG_RECEIVER_FOREGROUND),  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent pausePI = PendingIntent.getBroadcast(this, 102,  new Intent(ACTION_CMD_PAUSE).setPackage(pkg).addFlags(Intent.FLAG_RECEIVER_FOREGROUND), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent stopPI  = PendingIntent.getBroadcast(this, 103,  new Intent(ACTION_CMD_STOP).setPackage(pkg).addFlags(Intent.FLAG_RECEIVER_FOREGROUND),  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // Resolution order is drawable, then mipmap, then the app's own icon, then the platform play
    // icon, so a zero here is unlikely. The check below is a further guard.
    int smallIconRes = resolveSmallIcon(smallIcon);

    // resId returns 0 for a missing name, and each button then falls back to a platform icon.
    int stopResId   = resId(iconStop);

  // per-button icons
  int playBtnRes  = resId(iconPlay);
  int pauseBtnRes = resId(iconPause);

    NotificationCompat.Builder b = new NotificationCompat.Builder(this, channelId)
        .setSmallIcon(smallIconRes != 0 ? smallIconRes : android.R.drawable.ic_media_play)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(contentPI)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
  .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
  .setPriority(NotificationCompat.PRIORITY_DEFAULT)
  .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setShowWhen(false);

    // Optional large icon from a drawable resource
    if (largeIcon != null) {
      // Looked up only as a drawable, not a mipmap. BitmapFactory returns null for resources it
      // cannot decode as a bitmap, such as vector drawables.
      int largeRes = getResources().getIdentifier(largeIcon, "drawable", getPackageName());
      if (largeRes != 0) {
        b.setLargeIcon(BitmapFactory.decodeResource(getResources(), largeRes));
      }
    }

  // Add actions and remember their indices for MediaStyle compact view
  java.util.ArrayList<Integer> compact = new java.util.ArrayList<>();
    if (showPlay) {
    // The size read before addAction is exactly the index the new action receives. With showPlay
    // false and the others true, pause gets index 0 and stop gets index 1.
    int idx = b.mActions.size();
    b.addAction(new NotificationCompat.Action(playBtnRes != 0 ? playBtnRes : android.R.drawable.ic_media_play, "재생", playPI));
    compact.add(idx);
    }
    if (showPause) {
    int idx = b.mActions.size();
    b.addAction(new NotificationCompat.Action(pauseBtnRes != 0 ? pauseBtnRes : android.R.drawable.ic_media_pause, "일시정지", pausePI));
    compact.add(idx);
    }
    if (showStop) {
    int idx = b.mActions.size();
    b.addAction(new NotificationCompat.Action(stopResId != 0 ? stopResId : android.R.drawable.ic_menu_close_clear_cancel, "정지", stopPI));
    compact.add(idx);
  }

    // Prefer MediaStyle: session token + compact actions
    androidx.media.app.NotificationCompat.MediaStyle mstyle = new androidx.media.app.NotificationCompat.MediaStyle();
    if (mediaSession != null) {
      mstyle.setMediaSession(mediaSession.getSessionToken());
    }
    // The list holds at most three entries, one per button, which matches the three slots
    // MediaStyle allows in compact view. The branches copy it into an array of matching length.
    if (!compact.isEmpty()) {
      int[] sel;
      if (compact.size() == 1) sel = new int[]{ compact.get(0) };
      else if (compact.size() == 2) sel = new int[]{ compact.get(0), compact.get(1) };
      else sel = new int[]{ compact.get(0), compact.get(1), compact.get(2) };
      mstyle.setShowActionsInCompactView(sel);
    }

  // Reflect current play state (playing computed during JSON parsing)
  updatePlaybackState(playing);
  b.setStyle(mstyle);

  // Optional accent
  b.setColorized(true);
  b.setColor(0xFF1E88E5);

    return b.build();
  }

  /**
   * Returns 0 for a null name or when neither a drawable nor a mipmap of that name exists.
   */
  private int resId(String name) {
    if (name == null) return 0;
    int res = getResources().getIdentifier(name, "drawable", getPackageName());
    if (res == 0) res = getResources().getIdentifier(name, "mipmap", getPackageName());
    return res;
  }

  /**
   * Lookup exceptions, including those from a bad name or a failed package query, are swallowed so
   * that the method always returns a usable icon id.
   */
  private int resolveSmallIcon(String name) {
    int res = 0;
    try {
      res = getResources().getIdentifier(name, "drawable", getPackageName());
      if (res == 0) {
        res = getResources().getIdentifier(name, "mipmap", getPackageName());
      }
    } catch (Throwable ignored) {}
    if (res != 0) return res;
    try {
      android.content.pm.ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
      if (ai != null && ai.icon != 0) return ai.icon;
    } catch (Throwable ignored) {}
    return android.R.drawable.ic_media_play;
  }

  // Minimal notification used for the initial startForeground on START
  private Notification buildBootstrapNotification() {
    ensureNotificationChannel();
    return new NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle("inLive")
        .setContentText("Starting playback…")
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setShowWhen(false)
        .build();
  }

  /**
   * Creates the channel only when it is missing. Settings on a channel that already exists are
   * left untouched here, though buildNotificationFromOpts may recreate the same id with its own
   * importance.
   */
  private void ensureNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
        NotificationChannel ch = new NotificationChannel(
            DEFAULT_CHANNEL_ID,
            "Media playback",
            NotificationManager.IMPORTANCE_LOW
        );
        ch.setDescription("Foreground media playback");
        ch.enableVibration(false);
        ch.enableLights(false);
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
      }
    }
  }

  /**
   * Parses the stored JSON a second time just to get "playing". org.json also accepts the strings
   * "true" and "false", so {"playing":"false"} gives false, while malformed JSON or any other
   * value gives def.
   */
  private boolean parsePlaying(String jsonOpts, boolean def) {
    try {
      JSONObject o = new JSONObject(jsonOpts != null ? jsonOpts : "{}");
      return o.optBoolean("playing", def);
    } catch (Throwable th) {
      return def;
    }
  }

  // 앱을 앞으로 가져온다
  private void bringAppToFront() {
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch == null) {
      launch = new Intent(this, com.brisatra.android.radio.MainActivity.class);
      launch.addCategory(Intent.CATEGORY_LAUNCHER);
    }
    launch.setAction(Intent.ACTION_VIEW);
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    startActivity(launch);
  }

  /**
   * Publishes only PLAYING or PAUSED, with an unknown position and speed 1.0. The advertised
   * actions are the same in both states, so controllers can always offer play, pause and stop.
   */
  private void updatePlaybackState(boolean isPlaying) {
    if (mediaSession == null) return;
    PlaybackStateCompat.Builder sb = new PlaybackStateCompat.Builder()
        .setState(isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                  PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
        .setActions(
            PlaybackStateCompat.ACTION_PLAY |
            PlaybackStateCompat.ACTION_PAUSE |
            PlaybackStateCompat.ACTION_PLAY_PAUSE |
            PlaybackStateCompat.ACTION_STOP
        );
    mediaSession.setPlaybackState(sb.build());
  }

  /**
   * Publishes STOPPED before deactivating and releasing the session so controllers see the stop.
   * Setting the field to null afterwards makes later builds skip the session metadata and token.
   */
  private void stopPlaybackAndRelease(String reason) {
    try {
      if (mediaSession != null) {
        // Set state to STOPPED and deactivate the session
        PlaybackStateCompat st = new PlaybackStateCompat.Builder()
            .setState(PlaybackStateCompat.STATE_STOPPED, 0, 0f)
            .build();
        mediaSession.setPlaybackState(st);
        mediaSession.setActive(false);
        mediaSession.release();
        mediaSession = null;
      }
      // Remove foreground notification and cancel
      try { stopForeground(true); } catch (Throwable ignore) {}
      // cancel also covers the case where the notification was posted with notify but the service
      // was never promoted.
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.cancel(NOTIF_ID);
    } catch (Exception e) {
      Log.w(TAG, "stopPlaybackAndRelease("+reason+") failed", e);
    }
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // App task swiped away: stop playback and notification anyway
    stopPlaybackAndRelease("onTaskRemoved");
  // Stops the service after cleanup. onDestroy then finds the session already null and skips its
  // release.
  stopSelf();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clears the flag, and releases the session only if stopPlaybackAndRelease has not already
    // done so.
    isInForeground = false;
    if (mediaSession != null) {
      try { mediaSession.release(); } catch (Throwable ignore) {}
      mediaSession = null;
    }
  }
}
