/*
 * Drops notify calls silently unless POST_NOTIFICATIONS is granted, at any emulated SDK level.
 */
package host;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/** The system's notification service as Android 13 and later run it: without POST_NOTIFICATIONS nothing is shown. */
@Implements(NotificationManager.class)
public class Notifications extends ShadowNotificationManager {
  @Implementation
  @Override
  protected void notify(String tag, int id, Notification notification) {
    if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
      super.notify(tag, id, notification);
    }
  }
}
