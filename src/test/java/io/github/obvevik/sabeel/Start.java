package io.github.obvevik.sabeel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.VibratorManager;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app here. Robolectric is the Android host; this class plays the launcher, the web
 * page (through its bridge) and Firebase (handing Push a RemoteMessage a push). Not a test.
 * mvn -q test -Dtest=Start -Dpush=alice,alice,bob,carol:ping
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void run() {
    Application c = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class,
        c.getPackageManager().getLaunchIntentForPackage(c.getPackageName())).setup();
    WebView w = (WebView) shadowOf(ac.get()).getContentView();
    System.out.println("page: " + shadowOf(w).getLastLoadedUrl());
    ((MainActivity.Bridge) shadowOf(w).getJavascriptInterface("Sabeel")).names(System.getProperty("names",
        "{\"names\":{\"alice\":\"Alice\",\"bob\":\"Bob\"}}"));
    ac.pause().stop(); /* to the background */
    Push p = Robolectric.buildService(Push.class).create().get();
    for (String s : System.getProperty("push", "alice,alice,bob,carol:ping").split(",")) {
      Bundle d = new Bundle();
      d.putString("f", s.replace(":ping", ""));
      if (s.endsWith(":ping"))
        d.putString("p", "1");
      p.onMessageReceived(new RemoteMessage(d));
    }
    shade("shade");
    long[] v = shadowOf(c.getSystemService(VibratorManager.class).getDefaultVibrator()).getPattern();
    System.out.println("vibrated: " + (v == null ? "no" : Arrays.toString(v) + " ms, once"));
    p.onNewToken(System.getProperty("token", "token-1"));
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("page was told: " + shadowOf(w).getLastEvaluatedJavascript());
    ac.restart().start().resume(); /* reopen */
    shade("after reopening");
  }

  static void shade(String what) {
    StatusBarNotification[] all = shadowOf(RuntimeEnvironment.getApplication()
        .getSystemService(NotificationManager.class)).getActiveNotifications();
    System.out.println(what + ": " + all.length + " notification(s)");
    for (StatusBarNotification s : all) {
      Notification n = s.getNotification();
      System.out.println("  [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
          + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " (number " + n.number + ")");
    }
  }
}
