package com.valvino.messenger.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;
import host.JsHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PresenceNotifyTest {
  private static StatusBarNotification[] shown(JsHost host) {
    return host.app.getSystemService(NotificationManager.class).getActiveNotifications();
  }

  @Test public void postsReplacesAndCancelsTheAggregate() throws Exception {
    JsHost host = JsHost.start(null);
    shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    host.call("PresenceNotify.updateAggregateCount(1)");
    Notification n = shown(host)[0].getNotification();
    assertEquals("1 presence check requested", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("presence_checks", n.getChannelId());
    assertEquals(Notification.VISIBILITY_SECRET, n.visibility);
    host.call("PresenceNotify.updateAggregateCount(2.7)");
    assertEquals(1, shown(host).length);
    assertEquals("2 presence checks requested", shown(host)[0].getNotification().extras.getString(Notification.EXTRA_TEXT));
    assertEquals(2, shown(host)[0].getNotification().number);
    host.call("PresenceNotify.updateAggregateCount(-3)");
    assertEquals(0, shown(host).length);
    host.call("PresenceNotify.updateAggregateCount(4)");
    assertEquals("null", host.call("PresenceNotify.cancelAggregate()"));
    assertEquals(0, shown(host).length);
  }

  @Test public void tapOpensMainActivityAndRaisesTheFlagOnce() throws Exception {
    JsHost host = JsHost.start(null);
    shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    host.call("PresenceNotify.updateAggregateCount(3)");
    assertEquals("false", host.call("PresenceNotify.consumePendingDeepLink()"));
    host.tapNotification();
    assertTrue(host.activity.get().getIntent().getComponent().getClassName().endsWith(".MainActivity"));
    assertEquals("true", host.call("PresenceNotify.consumePendingDeepLink()"));
    assertEquals("false", host.call("PresenceNotify.consumePendingDeepLink()"));
  }

  @Test public void refusedPostingResolvesAndShowsNothing() throws Exception {
    JsHost host = JsHost.start(null);
    shadowOf(host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertEquals("null", host.call("PresenceNotify.updateAggregateCount(2)"));
    assertEquals(0, shown(host).length);
  }
}
