/*
 * Handles the CHECK_FOR_UPDATE broadcast. It rate-limits checks with a timestamp in shared
 * preferences, then runs the check on a worker thread kept alive through goAsync. The worker reads
 * the chosen channel, asks Updates for the latest release and compares it with the installed
 * versionName. When the release is newer, it posts a notification that opens MainActivity. A
 * thrown failure back-dates the timestamp so that a retry comes sooner.
 */
package io.github.obnoria.vdextra

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Checks for a newer release on the selected channel, in the background,
 * and posts a notification when one is found. Checks are throttled to one
 * per [MIN_INTERVAL_MS].
 */
class UpdateCheckReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return

        val prefs = context.getSharedPreferences(PrefKeys.NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = prefs.getLong(PrefKeys.LAST_UPDATE_CHECK, 0)
        // A clock running backwards would otherwise peg this closed for
        // as long as it stays behind.
        if (last > 0 && now - last < MIN_INTERVAL_MS && now >= last) {
            Log.i(TAG, "update check skipped, last was ${(now - last) / 60000} min ago")
            return
        }
        // Stamped before the work starts, so a broadcast arriving mid-check is skipped.
        prefs.edit().putLong(PrefKeys.LAST_UPDATE_CHECK, now).apply()

        // goAsync keeps the broadcast open until finish. finish is called on both the success and
        // failure paths.
        val pending = goAsync()
        Thread {
            try {
                checkForUpdate(context)
            } catch (t: Throwable) {
                // Back-date the mark so the next check is allowed after
                // RETRY_AFTER_MS instead of a full interval.
                try {
                    // For example, a failure at time T stores T minus 5 h 45 min, so the interval
                    // test passes again at T plus 15 min.
                    prefs.edit()
                        .putLong(PrefKeys.LAST_UPDATE_CHECK, now - (MIN_INTERVAL_MS - RETRY_AFTER_MS))
                        .apply()
                    Log.w(TAG, "background update check failed, retrying in 15 min", t)
                } finally {
                    pending.finish()
                }
                return@Thread
            }
            pending.finish()
        }.start()
    }

    private fun checkForUpdate(context: Context) {
        val prefs = context.getSharedPreferences(PrefKeys.NAME, Context.MODE_PRIVATE)
        // A missing preference falls back to "stable" before Updates maps it to a channel.
        val channel = Updates.channelOf(prefs.getString(PrefKeys.UPDATE_CHANNEL, Updates.STABLE))
        val info = Updates.latest(channel)
        // A null versionName makes the comparison below throw, and the worker's catch turns that
        // into the 15-minute retry.
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        Log.i(TAG, "update check: channel=$channel installed=$installed latest=${info?.version ?: "none"}")
        if (info == null) return

        // Notify only when the latest release is newer than the installed one.
        if (Updates.compareVersions(info.version, installed!!) <= 0) return

        notifyAvailable(context, info.version)
        Log.i(TAG, "posted update notification for ${info.version}")
    }

    private fun notifyAvailable(context: Context, version: String) {
        // With no manager, nothing is posted and no error is raised.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Recreating a channel that already exists is harmless, so this runs before every post.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.notif_channel_updates), NotificationManager.IMPORTANCE_DEFAULT),
        )

        // Tapping the notification opens the settings screen.
        val tap = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The fixed NOTIFICATION_ID means a newer post replaces an earlier one instead of
        // stacking.
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_module)
            .setContentTitle(context.getString(R.string.notif_update_title))
            .setContentText(context.getString(R.string.notif_update_text_format, version))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        try {
            manager.notify(NOTIFICATION_ID, notification)
        } catch (t: Throwable) {
            Log.w(TAG, "could not post notification", t)
        }
    }

    companion object {
        const val ACTION = "io.github.obnoria.vdextra.CHECK_FOR_UPDATE"
        private const val TAG = "VDExtra"
        private const val CHANNEL_ID = "updates"
        private const val NOTIFICATION_ID = 1

        // Minimum time between two checks.
        private const val MIN_INTERVAL_MS = 6 * 60 * 60 * 1000L

        // Delay before a failed check may be retried.
        private const val RETRY_AFTER_MS = 15 * 60 * 1000L
    }
}
