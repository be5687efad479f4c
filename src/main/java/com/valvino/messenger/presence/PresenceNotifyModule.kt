/*
 * Posts, updates or removes one aggregate presence-check notification for the JavaScript side, and
 * hands back whether the user opened the app from it. updateAggregateCount builds a tap intent
 * carrying EXTRA_OPEN_PRESENCE_PENDING, and MainActivity turns that extra into its pending flag.
 * consumePendingDeepLink later reads and clears that flag, so JavaScript should call it after each
 * launch or resume. Every post and cancel uses the same notification id, so only one such
 * notification exists at a time.
 */
package com.valvino.messenger.presence

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.valvino.messenger.MainActivity
import com.valvino.messenger.stego.NativePresenceNotifySpec
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import resources.R

/**
 * Posts a single aggregate presence-check notification.
 * Channel copy stays generic — never peer IDs or names.
 */
@ReactModule(name = PresenceNotifyModule.NAME)
class PresenceNotifyModule(reactContext: ReactApplicationContext) :
  NativePresenceNotifySpec(reactContext) {

  override fun getName(): String = NAME

  override fun consumePendingDeepLink(promise: Promise) {
    // Resolves true once after an open set the flag, then false until another open sets it again.
    promise.resolve(MainActivity.consumePresenceOpenPending())
  }

  override fun updateAggregateCount(count: Double, promise: Promise) {
    // Fractions truncate and negatives clamp, so 2.7 posts 2 and -3 becomes 0, which cancels
    // instead of posting.
    val c = count.toInt().coerceAtLeast(0)
    if (c == 0) {
      cancelInternal()
      promise.resolve(null)
      return
    }
    // On API 26+ the channel must exist before posting, and repeating the call with the same id
    // does not add a second channel.
    ensureChannel()
    val launch =
      Intent(reactApplicationContext, MainActivity::class.java).apply {
        // Together these flags reuse a running MainActivity, so the tap arrives through
        // onNewIntent rather than opening a new instance.
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        putExtra(EXTRA_OPEN_PRESENCE_PENDING, true)
      }
    // A fixed request code with FLAG_UPDATE_CURRENT makes each post refresh one PendingIntent
    // rather than add another.
    val pi =
      PendingIntent.getActivity(
        reactApplicationContext,
        REQUEST_CODE_TAP,
        launch,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    val title = "ValviNo"
    // Only a count of exactly 1 gets the singular, so 3 gives "3 presence checks requested".
    val text =
      if (c == 1) {
        "1 presence check requested"
      } else {
        "$c presence checks requested"
      }
    val n =
      NotificationCompat.Builder(reactApplicationContext, CHANNEL_ID)
        .setSmallIcon(R.drawable.notification_icon)
        .setContentTitle(title)
        .setContentText(text)
        .setNumber(c)
        .setContentIntent(pi)
        .setAutoCancel(true)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
        .setGroup(GROUP_KEY)
        .setGroupSummary(true)
        .build()
    try {
      // Reusing NOTIFICATION_ID replaces the shown count instead of stacking notifications.
      NotificationManagerCompat.from(reactApplicationContext).notify(NOTIFICATION_ID, n)
    } catch (_: SecurityException) {
      // Posting is not permitted — skip silently
    }
    // Resolves null whether posting succeeded or was refused.
    promise.resolve(null)
  }

  override fun cancelAggregate(promise: Promise) {
    cancelInternal()
    promise.resolve(null)
  }

  private fun cancelInternal() {
    NotificationManagerCompat.from(reactApplicationContext).cancel(NOTIFICATION_ID)
  }

  private fun ensureChannel() {
    // Channels exist only from Android O; older versions post without one.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = reactApplicationContext.getSystemService(NotificationManager::class.java) ?: return
    val ch =
      NotificationChannel(CHANNEL_ID, "Presence checks", NotificationManager.IMPORTANCE_DEFAULT)
        .apply {
          description = "Aggregate presence check requests (no peer names)"
          setShowBadge(true)
          lockscreenVisibility = Notification.VISIBILITY_SECRET
        }
    nm.createNotificationChannel(ch)
  }

  companion object {
    const val NAME = "PresenceNotify"
    const val CHANNEL_ID = "presence_checks"
    private const val NOTIFICATION_ID = 9101
    /** Intent extra delivered with the presence PendingIntent; MainActivity maps this to presenceOpenPending on cold/warm open. */
    const val EXTRA_OPEN_PRESENCE_PENDING = "valvino_open_presence_pending"
    private const val REQUEST_CODE_TAP = 9102
    private const val GROUP_KEY = "valvino_presence_checks"
  }
}
