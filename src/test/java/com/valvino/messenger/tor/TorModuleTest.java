package com.valvino.messenger.tor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.JsHost;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.torproject.jni.TorService;

@RunWith(RobolectricTestRunner.class)
public class TorModuleTest {
  private JsHost started() throws Exception {
    JsHost host = JsHost.start(null);
    assertEquals("true", host.call("Tor.startTor()"));
    assertTrue(host.await(() -> host.events.contains("onTorStatus {summary=Bootstrapped 100%, status=ON, bootstrapPercent=100.0}"), 30_000));
    return host;
  }

  @Test public void notReadyBeforeTheControlConnection() throws Exception {
    JsHost host = JsHost.start(null);
    for (String call : new String[] {"addOnion(8080)", "addOnionWithKey(8080, \"ED25519-V3:AAAA\")", "forgetOnionLookups()"}) {
      assertTrue(call, host.call("Tor." + call).startsWith("rejected E_TOR_NOT_READY"));
    }
    assertEquals("OFF", host.call("Tor.getStatus()"));
  }

  @Test public void startsReportsAndStops() throws Exception {
    JsHost host = started();
    assertTrue(host.events.get(0), host.events.get(0).contains("status=STARTING"));
    assertEquals("ON", host.call("Tor.getStatus()"));
    assertEquals(String.valueOf(TorService.socksPort), host.call("Tor.getSocksPort()"));
    assertEquals("true", host.call("Tor.stopTor()"));
    assertEquals("OFF", host.call("Tor.getStatus()"));
    assertTrue(host.context.bound.isEmpty());
  }

  @Test public void publishesRepublishesAndRemovesOnions() throws Exception {
    JsHost host = started();
    TorService service = (TorService) host.context.bound.values().iterator().next().get();
    JSONObject onion = new JSONObject(host.call("Tor.addOnion(8080)"));
    String id = onion.getString("onion");
    assertTrue(service.getInfo("onions/current").contains(id));
    assertEquals("true", host.call("Tor.removeOnion(\"" + id + "\")"));
    assertFalse(service.getInfo("onions/current").contains(id));
    assertEquals(id, host.call("Tor.addOnionWithKey(8080, \"" + onion.getString("key") + "\")"));
    JSONObject made = new JSONObject(host.call("StegoCore.onionKeygen()"));
    assertEquals(made.getString("onion"), host.call("Tor.addOnionWithKey(8081, \"" + made.getString("key") + "\")"));
    assertEquals("true", host.call("Tor.forgetOnionLookups()"));
    host.call("Tor.stopTor()");
  }
}
