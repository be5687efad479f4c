package com.valvino.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import com.facebook.react.runtime.ReactSurfaceView;
import com.valvino.messenger.presence.PresenceNotifyModule;
import host.JsHost;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test public void startsAndRegistersTheAppPackages() throws Exception {
    JsHost host = JsHost.start(null);
    assertEquals(Lifecycle.State.RESUMED, ((LifecycleOwner) host.activity.get()).getLifecycle().getCurrentState());
    assertTrue(((ViewGroup) host.activity.get().findViewById(android.R.id.content)).getChildAt(0) instanceof ReactSurfaceView);
    assertNotEquals(0, host.activity.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    String report = String.join("\n", host.report());
    for (String line : new String[] {"StegoCorePackage: modules [StegoCore]", "TorPackage: modules [Tor]",
        "PresenceNotifyPackage: modules [PresenceNotify]", "ScanPackage: modules [], view managers [ConnectionScanCamera]"}) {
      assertTrue(report, report.contains(line));
    }
    assertEquals("unknown module Nope", host.call("Nope.x()"));
    assertTrue(host.call("StegoCore.nope()").startsWith("unknown method"));
  }

  @Test public void presenceLinksAndExtraRaiseTheFlagOnce() throws Exception {
    JsHost host = JsHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("valvino://presence/pending")));
    assertEquals("true", host.call("PresenceNotify.consumePendingDeepLink()"));
    assertEquals("false", host.call("PresenceNotify.consumePendingDeepLink()"));
    for (String other : List.of("valvino://presence/other", "valvino://elsewhere/pending")) {
      host.activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(other)));
      assertEquals(other, "false", host.call("PresenceNotify.consumePendingDeepLink()"));
    }
    host.activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("valvino://presence")));
    assertEquals("true", host.call("PresenceNotify.consumePendingDeepLink()"));
    Intent extra = new Intent().putExtra(PresenceNotifyModule.EXTRA_OPEN_PRESENCE_PENDING, true);
    host.activity.newIntent(extra);
    assertEquals("true", host.call("PresenceNotify.consumePendingDeepLink()"));
    host.activity.newIntent(extra);
    assertEquals("false", host.call("PresenceNotify.consumePendingDeepLink()"));
  }
}
