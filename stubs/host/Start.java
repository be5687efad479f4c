/*
 * Runs the app under Robolectric from command-line options: it applies the permission, biometric
 * and camera settings, starts JsHost, runs each step in order and prints the active notifications
 * after each one.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine: Robolectric plays Android, JsHost the JavaScript side.
 * Usage: start [--grant PERM,…] [--deny PERM,…] [--link URI] [--biometric match|error|none]
 *   [--scan PICTURE[:ROTATION]] [--camera-fails] STEP…
 * where a step is `Module.method(args…)` (JSON literals), `tap` (tap the posted notification) or
 * `wait:SECONDS` (let the app run that long).
 */
public final class Start {
  public static void main(String[] args) {
    System.setProperty("start.args", String.join("\n", args));
    Result result = new JUnitCore().run(Run.class);
    result.getFailures().forEach(f -> System.err.println(f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @RunWith(RobolectricTestRunner.class)
  public static class Run {
    @Test public void run() throws Exception {
      String given = System.getProperty("start.args", "");
      List<String> steps = new ArrayList<>(), grant = new ArrayList<>(), deny = new ArrayList<>();
      Intent intent = null;
      String scan = null;
      String[] args = given.isEmpty() ? new String[0] : given.split("\n");
      for (int i = 0; i < args.length; i++) {
        switch (args[i]) {
          // An option given last, with no value after it, throws ArrayIndexOutOfBoundsException.
          case "--grant": for (String p : args[++i].split(",")) grant.add("android.permission." + p); break;
          case "--deny": for (String p : args[++i].split(",")) deny.add("android.permission." + p); break;
          case "--link": intent = new Intent(Intent.ACTION_VIEW, Uri.parse(args[++i])); break;
          case "--biometric": Biometrics.answer = args[++i]; break;
          case "--scan": scan = args[++i]; break;
          case "--camera-fails": CameraX.fails = true; break;
          default: steps.add(args[i]);
        }
      }
      android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
      shadowOf(app).grantPermissions(grant.toArray(new String[0]));
      shadowOf(app).denyPermissions(deny.toArray(new String[0]));
      ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(
          app.getSystemService(android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(!"none".equals(Biometrics.answer));
      JsHost host = JsHost.start(intent);
      System.out.println("started " + host.app.getClass().getName() + ", " + host.activity.get().getClass().getName()
          + " " + ((androidx.lifecycle.LifecycleOwner) host.activity.get()).getLifecycle().getCurrentState() + " with content "
          + ((ViewGroup) host.activity.get().findViewById(android.R.id.content)).getChildAt(0).getClass().getName()
          + ((host.activity.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0 ? ", FLAG_SECURE on" : ""));
      host.report().forEach(line -> System.out.println("package " + line));
      if (scan != null) {
        String[] picture = scan.split(":");
        CameraX.picture = new java.io.File(picture[0]);
        CameraX.rotation = picture.length > 1 ? Integer.parseInt(picture[1]) : 0;
        System.out.println("showing " + host.showScanView().getClass().getSimpleName() + " with the camera on " + scan);
      }
      for (String step : steps) {
        if (step.startsWith("wait:")) {
          // A wait only idles the main looper; its seconds may be fractional, so wait:1.5 runs for
          // 1500 ms.
          host.await(() -> false, (long) (Double.parseDouble(step.substring(5)) * 1000));
        } else if (step.equals("tap")) {
          host.tapNotification();
          System.out.println("tapped the notification");
        } else {
          System.out.println(step + " -> " + host.call(step));
        }
        for (android.service.notification.StatusBarNotification n : app.getSystemService(android.app.NotificationManager.class).getActiveNotifications()) {
          android.os.Bundle extras = n.getNotification().extras;
          System.out.println("  notification " + n.getId() + " on " + n.getNotification().getChannelId() + ": " + extras.get("android.title")
              + " / " + extras.get("android.text") + " (number " + n.getNotification().number + ")");
        }
      }
    }
  }
}
