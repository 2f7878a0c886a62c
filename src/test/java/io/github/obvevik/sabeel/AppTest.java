package io.github.obvevik.sabeel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  Application c;
  ShadowNotificationManager shade;

  @Before
  public void setUp() {
    c = RuntimeEnvironment.getApplication();
    shade = shadowOf(c.getSystemService(NotificationManager.class));
    MainActivity.visible = false; /* statics outlive a test */
    MainActivity.web = null;
  }

  /* launch the app as the launcher does */
  ActivityController<MainActivity> open() {
    Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
    assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
    return Robolectric.buildActivity(MainActivity.class, i).setup();
  }

  static WebView page(MainActivity a) {
    return (WebView) shadowOf(a).getContentView();
  }

  static MainActivity.Bridge bridge(MainActivity a) {
    return (MainActivity.Bridge) shadowOf(page(a)).getJavascriptInterface("Sabeel");
  }

  /* hand a push to the service that the manifest names, as Firebase does */
  void push(String... kv) throws Exception {
    Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(c.getPackageName());
    Class<?> k = Class.forName(c.getPackageManager().resolveService(i, 0).serviceInfo.name);
    FirebaseMessagingService s = (FirebaseMessagingService) Robolectric
        .buildService(k.asSubclass(FirebaseMessagingService.class)).create().get();
    Bundle b = new Bundle();
    for (int j = 0; j < kv.length; j += 2)
      b.putString(kv[j], kv[j + 1]);
    s.onMessageReceived(new RemoteMessage(b));
  }

  void blob(String s) {
    new MainActivity.Bridge(c).names(s); /* as the page stores it */
  }

  Notification note(String id) {
    return shade.getNotification(Push.GROUP, id.hashCode());
  }

  static String text(Notification n, String key) {
    return String.valueOf(n.extras.getCharSequence(key));
  }

  Vibrator vibrator() {
    return c.getSystemService(VibratorManager.class).getDefaultVibrator();
  }

  @Test
  public void openShowsThePageWithTheBridge() throws Exception {
    MainActivity a = open().get();
    WebView w = page(a);
    assertEquals(MainActivity.URL, shadowOf(w).getLastLoadedUrl());
    assertTrue(w.getSettings().getJavaScriptEnabled());
    assertNotNull(bridge(a));
    assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
        shadowOf(a).getLastRequestedPermission().requestedPermissions);
    assertEquals("Sabeel", c.getString(R.string.app_name));
    assertEquals(0xFF15284B, c.getColor(R.color.navy));
    assertNotNull(c.getDrawable(R.drawable.ic_stat));
  }

  @Test
  public void pageHandsOverNames() throws Exception {
    ActivityController<MainActivity> ac = open();
    bridge(ac.get()).names("{\"names\":{\"a1\":\"Alice\"}}");
    ac.pause();
    push("f", "a1");
    assertEquals("Alice", text(note("a1"), Notification.EXTRA_TITLE));
  }

  @Test
  public void newTokenIsStoredAndHandedToThePage() throws Exception {
    MainActivity a = open().get();
    Robolectric.buildService(Push.class).create().get().onNewToken("t\"1");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("onToken(\"t\\\"1\")", shadowOf(page(a)).getLastEvaluatedJavascript());
    assertEquals("t\"1", bridge(a).token());
  }

  @Test
  public void messageInBackgroundIsPosted() throws Exception {
    blob("{\"names\":{\"a1\":\"Alice\"}}");
    push("f", "a1");
    Notification n = note("a1");
    assertEquals(Push.CHANNEL, n.getChannelId());
    assertEquals("New message", text(n, Notification.EXTRA_TEXT));
    assertEquals("Marsa", text(n, Notification.EXTRA_SUB_TEXT));
    assertEquals("marsa", n.getGroup());
    assertNotNull(n.getLargeIcon());
    assertEquals(MainActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    assertTrue((shade.getNotification(Push.GROUP, 0).flags & Notification.FLAG_GROUP_SUMMARY) != 0);
  }

  @Test
  public void pingInBackgroundBuzzesOnce() throws Exception {
    push("f", "a1", "p", "1");
    Notification n = note("_");
    assertEquals(Push.PING, n.getChannelId());
    assertEquals("PING!!!", text(n, Notification.EXTRA_TEXT));
    assertEquals(Notification.CATEGORY_ALARM, n.category);
    assertEquals(0xFFC0392B, n.color);
    assertArrayEquals(Push.BUZZ, shadowOf(vibrator()).getPattern());
    assertEquals(-1, shadowOf(vibrator()).getRepeat());
  }

  @Test
  public void onlyPEqualToOneIsAPing() throws Exception {
    push("f", "a1", "p", "true");
    assertEquals(Push.CHANNEL, note("_").getChannelId());
    assertFalse(shadowOf(vibrator()).isVibrating());
  }

  @Test
  public void messageInForegroundWakesThePage() throws Exception {
    MainActivity a = open().get();
    push("f", "a1");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, shade.size());
    assertEquals("onPush()", shadowOf(page(a)).getLastEvaluatedJavascript());
  }

  @Test
  public void channelsAreMadeFromStringsAndOldOnesDeleted() throws Exception {
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    for (String old : new String[] { "marsa", "ping", "ping2" })
      nm.createNotificationChannel(new NotificationChannel(old, old, NotificationManager.IMPORTANCE_LOW));
    blob("{\"strings\":{\"channel\":\"Chats\",\"channelInfo\":\"New chats\",\"pingInfo\":\"Pings\","
        + "\"app\":\"Sab\",\"one\":\"One new\",\"many\":\"{n} new\",\"marsa\":\"M\"}}");
    push("f", "x");
    push();
    for (String old : new String[] { "marsa", "ping", "ping2" })
      assertNull(nm.getNotificationChannel(old));
    assertEquals("Chats", nm.getNotificationChannel(Push.CHANNEL).getName());
    assertEquals("New chats", nm.getNotificationChannel(Push.CHANNEL).getDescription());
    assertEquals("Pings", nm.getNotificationChannel(Push.PING).getDescription());
    Notification n = note("_");
    assertEquals("Sab", text(n, Notification.EXTRA_TITLE));
    assertEquals("2 new", text(n, Notification.EXTRA_TEXT));
    assertEquals("M", text(n, Notification.EXTRA_SUB_TEXT));
  }

  @Test
  public void malformedBlobGivesDefaults() throws Exception {
    blob("{\"names\":");
    push("f", "a1");
    Notification n = note("_");
    assertEquals("Sabeel", text(n, Notification.EXTRA_TITLE));
    assertEquals("New message", text(n, Notification.EXTRA_TEXT));
    assertEquals("Messages", c.getSystemService(NotificationManager.class)
        .getNotificationChannel(Push.CHANNEL).getName());
  }

  @Test
  public void countsArePerSenderAndSummedInTheSummary() throws Exception {
    blob("{\"names\":{\"a1\":\"Alice\",\"b1\":\"Bob\"}}");
    push("f", "a1");
    push("f", "b1");
    push("f", "a1");
    assertEquals("2 new messages", text(note("a1"), Notification.EXTRA_TEXT));
    assertEquals(2, note("a1").number);
    assertEquals("3 new messages", text(shade.getNotification(Push.GROUP, 0), Notification.EXTRA_TEXT));
  }

  @Test
  public void unknownAndMissingSendersShareOneSlot() throws Exception {
    blob("{\"names\":{\"a1\":\"Alice\"}}");
    push("f", "zed");
    push();
    assertEquals("Sabeel", text(note("_"), Notification.EXTRA_TITLE));
    assertEquals("2 new messages", text(note("_"), Notification.EXTRA_TEXT));
    assertEquals(2, shade.size());
  }

  @Test
  public void openingTheAppClearsMessagesButKeepsPings() throws Exception {
    blob("{\"names\":{\"a1\":\"Alice\"}}");
    push("f", "a1");
    push();
    Push.showPing(c, "Bob");
    open();
    assertNull(note("a1"));
    assertNull(note("_"));
    assertNull(shade.getNotification(Push.GROUP, 0));
    assertNotNull(note("ping:Bob"));
    MainActivity.visible = false;
    push("f", "a1");
    assertEquals("New message", text(note("a1"), Notification.EXTRA_TEXT));
  }

  @Test
  public void pagePostsMessagesAndPings() throws Exception {
    ActivityController<MainActivity> ac = open();
    MainActivity.Bridge b = bridge(ac.get());
    b.names("{\"names\":{\"a1\":\"Alice\"}}");
    b.message("a1");
    b.ping("Bob");
    assertEquals("Alice", text(note("a1"), Notification.EXTRA_TITLE));
    Notification p = note("ping:Bob");
    assertEquals(Push.PING, p.getChannelId());
    assertEquals("PING!!!", text(p, Notification.EXTRA_TEXT));
  }
}
