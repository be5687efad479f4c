/*
 * Starts tor on a background thread from onCreate. It then tries the control port every 100 ms
 * until it connects, giving up after 30 seconds or once the process has exited. It authenticates
 * with the cookie file tor writes and broadcasts ON only after the connection is stored. Any
 * failure is logged and broadcasts OFF.
 */
package org.torproject.jni;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import net.freehaven.tor.control.TorControlConnection;

/**
 * Stand-in for tor-android's TorService, whose libtor is an Android-only library: it runs Debian's
 * `tor` as a process of its own (DisableNetwork 1, so nothing leaves this machine; control port on
 * 127.0.0.1, from the setting tor.controlPort or a free one; data under the app's files), controls
 * it through jtorctl and broadcasts the STATUS intents as TorService does.
 */
public class TorService extends Service {
  public static volatile int socksPort = -1;
  private volatile TorControlConnection control;
  private volatile Process tor;

  public class LocalBinder extends Binder {
    public TorService getService() {
      return TorService.this;
    }
  }

  @Override public IBinder onBind(Intent intent) {
    return new LocalBinder();
  }

  @Override public void onCreate() {
    super.onCreate();
    broadcast("STARTING");
    new Thread(this::run, "tor").start();
  }

  private void run() {
    try {
      File data = new File(getFilesDir(), "tor");
      data.mkdirs();
      int port = Integer.getInteger("tor.controlPort", 0);
      if (port == 0) try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
      File torrc = new File(data, "torrc");
      Files.writeString(torrc.toPath(), "DisableNetwork 1\nSocksPort auto\nControlPort 127.0.0.1:" + port
          + "\nCookieAuthentication 1\nDataDirectory " + data + "\n__OwningControllerProcess " + ProcessHandle.current().pid() + "\n");
      tor = new ProcessBuilder("tor", "-f", torrc.getPath()).redirectErrorStream(true).redirectOutput(new File(data, "log")).start();
      Socket socket = null;
      for (long end = System.currentTimeMillis() + 30_000; socket == null; Thread.sleep(100)) {
        try {
          socket = new Socket("127.0.0.1", port);
        } catch (IOException e) {
          if (System.currentTimeMillis() > end || !tor.isAlive()) throw e;
        }
      }
      TorControlConnection connection = new TorControlConnection(socket);
      connection.launchThread(true);
      connection.authenticate(Files.readAllBytes(new File(data, "control_auth_cookie").toPath()));
      // With DisableNetwork 1 Tor opens no SOCKS listener, and the port stays -1.
      String socks = connection.getInfo("net/listeners/socks").replace("\"", "");
      if (!socks.isEmpty()) socksPort = Integer.parseInt(socks.substring(socks.lastIndexOf(':') + 1));
      control = connection;
      broadcast("ON");
    } catch (Exception e) {
      Log.e("TorService", "tor did not start", e);
      broadcast("OFF");
    }
  }

  @Override public void onDestroy() {
    broadcast("STOPPING");
    control = null;
    if (tor != null) tor.destroy();
    broadcast("OFF");
    super.onDestroy();
  }

  public int getSocksPort() {
    return socksPort;
  }

  public String getInfo(String key) {
    try {
      return control == null ? null : control.getInfo(key);
    } catch (IOException e) {
      return null;
    }
  }

  public TorControlConnection getTorControlConnection() {
    return control;
  }

  private void broadcast(String status) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("org.torproject.android.intent.action.STATUS")
        .putExtra("org.torproject.android.intent.extra.STATUS", status));
  }
}
