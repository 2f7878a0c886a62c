/*
 * Turns Firebase push messages into Android notifications and keeps the counters behind them in
 * the private "push" preferences. onMessageReceived either wakes the visible MainActivity or
 * passes the data fields "f" (sender) and "p" (ping flag) to show. show makes sure both channels
 * exist, looks up a display name and UI text in the stored JSON blob, bumps a per-sender count and
 * a running total, and posts one notification per sender plus a group summary. Pings use a silent
 * channel and get their vibration from buzz. clear cancels what show posted and drops the
 * counters, so the next message counts from one again.
 */
package io.github.obvevik.sabeel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class Push extends FirebaseMessagingService {

  static final String CHANNEL = "marsa2";
  static final String PING = "ping3";
  /**
   * Used three ways: as the group key, as the tag of every posted notification, and as a channel
   * id that channel() deletes if present.
   */
  static final String GROUP = "marsa";
  static final int NAVY = 0xFF15284B;
  static final int GOLD = 0xFFD6AB4E;

  /* The ping vibration pattern: alternating off/on timings (ms) with
     matching amplitudes. */
  static final long[] BUZZ = { 0, 120, 80, 120, 80, 120, 80, 550, 300,
      120, 80, 120, 80, 120, 80, 550, 300, 900 };
  /**
   * Must match BUZZ in length, since createWaveform pairs the two arrays index by index, with zero
   * amplitude on the off spans. The whole pattern lasts 3800 ms and, with repeat -1, plays once.
   */
  static final int[] AMP = { 0, 255, 0, 255, 0, 255, 0, 255, 0, 255, 0,
      255, 0, 255, 0, 255, 0, 255 };

  @Override
  public void onMessageReceived(RemoteMessage m) {
    // Returning here skips show, so no counter is bumped for messages that arrive while the page
    // is up.
    if (MainActivity.visible) { /* app in the foreground: wake the page
                                   instead of posting a notification */
      MainActivity.wake();
      return;
    }
    String from = m.getData() != null
        ? m.getData().get("f") : null;
    boolean ping = m.getData() != null
        && "1".equals(m.getData().get("p"));
    // A missing "f" becomes the empty string, which show treats as an unknown sender.
    show(this, from == null ? "" : from, ping);
  }

  /* remember the new token and tell the open page */
  @Override
  public void onNewToken(String token) {
    getSharedPreferences("push", MODE_PRIVATE).edit()
        .putString("token", token).apply();
    MainActivity.tokenChanged(token);
  }

  /* the stored blob holding the sender names and the UI strings */
  static JSONObject stored(Context c) {
    try {
      // A missing preference yields "{}" and unparsable text falls to the catch, so callers always
      // get an object, never null.
      return new JSONObject(c.getSharedPreferences("push", MODE_PRIVATE)
          .getString("names", "{}"));
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  /**
   * Callers pass their own fallback to optString, so an empty object means the built-in English
   * text is used everywhere.
   */
  static JSONObject strings(Context c) {
    JSONObject s = stored(c).optJSONObject("strings");
    return s == null ? new JSONObject() : s;
  }

  static void channel(Context c) {
    if (Build.VERSION.SDK_INT < 26)
      return;
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    /* retire the old channel ids */
    if (nm.getNotificationChannel(GROUP) != null)
      nm.deleteNotificationChannel(GROUP);
    // Channels are created only when absent, so later changes to the stored label or description
    // do not reach a channel that already exists.
    if (nm.getNotificationChannel(CHANNEL) == null) {
      JSONObject t = strings(c);
      NotificationChannel ch = new NotificationChannel(CHANNEL, t.optString("channel", "Messages"),
          NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription(t.optString("channelInfo", "New messages in Marsa"));
      ch.enableLights(true);
      ch.setLightColor(GOLD);
      nm.createNotificationChannel(ch);
    }
    for (String old : new String[] { "ping", "ping2" })
      if (nm.getNotificationChannel(old) != null)
        nm.deleteNotificationChannel(old);
    if (nm.getNotificationChannel(PING) == null) {
      JSONObject t = strings(c);
      NotificationChannel pc = new NotificationChannel(PING, "Ping!", NotificationManager.IMPORTANCE_HIGH);
      pc.setDescription(t.optString("pingInfo", "When someone pings you"));
      pc.setSound(null, null); /* the vibration is ours - one source */
      pc.enableVibration(false);
      pc.enableLights(true);
      pc.setLightColor(0xFFC0392B);
      // The ping channel may sound through Do Not Disturb and shows its full content on the lock
      // screen.
      pc.setBypassDnd(true);
      pc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(pc);
    }
  }

  /**
   * Any exception is swallowed here, so a vibration failure never stops show from posting the
   * notification.
   */
  static void buzz(Context c) {
    try {
      // From API 31 the vibrator is reached through VibratorManager; older versions ask for the
      // vibrator service directly.
      Vibrator v = Build.VERSION.SDK_INT >= 31
          ? ((VibratorManager) c.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator()
          : (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
      if (v == null || !v.hasVibrator())
        return;
      // API 33 takes VibrationAttributes, while 26 to 32 take AudioAttributes for the same alarm
      // usage.
      if (Build.VERSION.SDK_INT >= 33) {
        v.vibrate(VibrationEffect.createWaveform(BUZZ, AMP, -1), VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM));
      } else if (Build.VERSION.SDK_INT >= 26) {
        v.vibrate(VibrationEffect.createWaveform(BUZZ, AMP, -1), new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM).build());
      } else {
        /* no VibrationEffect before API 26 */
        v.vibrate(BUZZ, -1);
      }
    } catch (Exception ignored) {
    }
  }

  static void show(Context c, String from) {
    show(c, from, false);
  }

  static void show(Context c, String from, boolean ping) {
    channel(c);
    JSONObject names = stored(c).optJSONObject("names");
    JSONObject t = strings(c);
    // A display name is used only when the sender id is non-empty and listed in names; otherwise
    // name stays empty and the app name fills the title and avatar.
    String name = names != null && from.length() > 0 ? names.optString(from, "") : "";
    SharedPreferences p = c.getSharedPreferences("push", MODE_PRIVATE);
    // For example, a listed sender "a7" counts under "n:a7", while two unlisted senders both count
    // under "n:_" and share one notification.
    String key = name.length() > 0 ? from : "_"; /* unknown senders share one slot */
    int n = p.getInt("n:" + key, 0) + 1; /* per-sender count */
    int total = p.getInt("total", 0) + 1; /* the summary shows the combined number */
    p.edit().putInt("n:" + key, n).putInt("total", total).apply();

    String app = t.optString("app", "Sabeel");
    // With n = 1 the text is "New message"; with n = 3 the "many" template becomes "3 new
    // messages". A ping always shows "PING!!!" whatever the count.
    String text = ping ? "PING!!!"
        : n > 1 ? t.optString("many", "{n} new messages").replace("{n}", String.valueOf(n))
            : t.optString("one", "New message");
    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
    // that brings MainActivity forward; FLAG_IMMUTABLE is required from API 31.
    PendingIntent open = PendingIntent.getActivity(c, 0,
        new Intent(c, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // setOnlyAlertOnce(false) lets each repost under the same sender id alert again.
    NotificationCompat.Builder b = new NotificationCompat.Builder(c, ping ? PING : CHANNEL)
        .setSmallIcon(R.drawable.ic_stat)
        .setColor(NAVY)
        .setContentTitle(name.length() > 0 ? name : app)
        .setContentText(text)
        .setSubText(t.optString("marsa", "Marsa"))
        .setLargeIcon(avatar(name.length() > 0 ? name : app))
        .setNumber(n)
        .setWhen(System.currentTimeMillis())
        .setShowWhen(true)
        .setAutoCancel(true)
        .setOnlyAlertOnce(false)
        .setGroup(GROUP)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setContentIntent(open);
    if (ping) {
      /* silent notification; the vibration comes from buzz() */
      b.setColor(0xFFC0392B).setDefaults(0).setSilent(true).setCategory(NotificationCompat.CATEGORY_ALARM);
      buzz(c);
    }
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    // If notify throws, the counters written above stay incremented even though nothing was shown.
    try { /* the permission may not yet be granted */
      // The id is the hash of key, so each new message from a sender replaces that sender's
      // notification, and clear can rebuild the same id from the stored "n:" keys. The summary
      // that follows uses id 0 and GROUP_ALERT_CHILDREN, so only the child alerts while the
      // summary shows the total.
      nm.notify(GROUP, key.hashCode(),
          b.build());
      /* the group summary */
      nm.notify(GROUP, 0, new NotificationCompat.Builder(c, CHANNEL)
          .setSmallIcon(R.drawable.ic_stat)
          .setColor(NAVY)
          .setContentTitle(app)
          .setContentText(t.optString("many", "{n} new messages").replace("{n}", String.valueOf(total)))
          .setSubText(t.optString("marsa", "Marsa"))
          .setGroup(GROUP)
          .setGroupSummary(true)
          .setAutoCancel(true)
          .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
          .setContentIntent(open)
          .build());
    } catch (SecurityException ignored) {
    }
  }

  /**
   * Posts a standalone ping with no counters, grouping or vibration. Its id comes from "ping:"
   * plus the sender, so repeated pings from one sender replace each other, and clear, which
   * rebuilds ids only from "n:" keys, leaves them in place.
   */
  static void showPing(Context c, String from) {
    channel(c);
    if (from == null || from.isEmpty())
      from = strings(c).optString("app", "Sabeel");
    PendingIntent open = PendingIntent.getActivity(c, 0,
        new Intent(c, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder b = new NotificationCompat.Builder(c, PING)
        .setSmallIcon(R.drawable.ic_stat)
        .setColor(0xFFC0392B)
        .setContentTitle(from)
        .setContentText("PING!!!")
        .setLargeIcon(avatar(from))
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setDefaults(0).setSilent(true).setCategory(NotificationCompat.CATEGORY_ALARM)
        .setContentIntent(open);
    try {
      c.getSystemService(NotificationManager.class)
          .notify(GROUP, ("ping:" + from).hashCode(), b.build());
    } catch (SecurityException ignored) { /* permission not granted yet */ }
  }

  /* cancel the message notifications (pings are kept) and reset the counters */
  static void clear(Context c) {
    SharedPreferences p = c.getSharedPreferences("push", MODE_PRIVATE);
    SharedPreferences.Editor ed = p.edit();
    try {
      NotificationManager nm = c.getSystemService(NotificationManager.class);
      // Stripping the "n:" prefix gives back the key string whose hash show used as the
      // notification id.
      for (String k : p.getAll().keySet())
        if (k.startsWith("n:"))
          nm.cancel(GROUP, k.substring(2).hashCode());
      nm.cancel(GROUP, 0); /* the message summary */
      nm.cancel(1);
    } catch (Exception ignored) {
    }
    // Removal runs outside the try, so the counters reset even when cancelling fails; all removals
    // go through one editor and are applied together.
    for (String k : p.getAll().keySet())
      if (k.startsWith("n:") || k.equals("total"))
        ed.remove(k);
    ed.apply();
  }

  /* first letter in gold on a navy circle */
  static Bitmap avatar(String name) {
    int px = 128;
    Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
    Canvas cv = new Canvas(bmp);
    Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
    bg.setColor(NAVY);
    cv.drawCircle(px / 2f, px / 2f, px / 2f, bg);
    // offsetByCodePoints keeps a surrogate pair whole, so a leading supplementary character is not
    // split; a blank name draws "S".
    String ln = name.trim().length() > 0 ? name.trim().substring(0, name.trim().offsetByCodePoints(0, 1)).toUpperCase() : "S";
    Paint tx = new Paint(Paint.ANTI_ALIAS_FLAG);
    tx.setColor(GOLD);
    tx.setTextSize(px * 0.48f);
    tx.setTextAlign(Paint.Align.CENTER);
    tx.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    Paint.FontMetrics fm = tx.getFontMetrics();
    // ascent is negative, so subtracting half of ascent plus descent centres the glyph vertically:
    // with ascent -50 and descent 13 the baseline lands at 64 + 18.5 = 82.5.
    cv.drawText(ln, px / 2f, px / 2f - (fm.ascent + fm.descent) / 2f, tx);
    return bmp;
  }
}
