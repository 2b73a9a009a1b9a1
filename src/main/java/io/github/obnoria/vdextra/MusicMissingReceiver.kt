/*
 * Handles the MUSIC_MISSING broadcast that MusicPlayer sends from the target's process when the
 * custom music cannot be opened: it posts a notification naming the missing file, which opens
 * MainActivity so another source can be chosen.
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
 * Every failure to open the custom music leads here. The channel is created on every call, which
 * changes nothing once it exists apart from refreshing its name.
 */
class MusicMissingReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action reaching this receiver is ignored.
        if (intent.action != ACTION) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.notif_channel_music), NotificationManager.IMPORTANCE_DEFAULT),
        )
        // The file name comes from this app's own preferences, not the remote ones; when none was
        // saved, a generic text without a name is used.
        val name = context.getSharedPreferences(PrefKeys.NAME, Context.MODE_PRIVATE).getString(PrefKeys.MUSIC_NAME, null)
        val text = if (name != null) {
            context.getString(R.string.notif_music_missing_text_format, name)
        } else {
            context.getString(R.string.notif_music_missing_text)
        }
        // NEW_TASK is needed to start an activity from a receiver's context, and CLEAR_TOP reuses
        // a running MainActivity; request code 0 with UPDATE_CURRENT keeps one pending intent that
        // is refreshed each time.
        val tap = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_warning)
            .setContentTitle(context.getString(R.string.notif_music_missing_title))
            .setContentText(text)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // A failure to post is only logged, so the broadcast does not crash this process.
        try {
            manager.notify(NOTIFICATION_ID, notification)
        } catch (t: Throwable) {
            Log.w(TAG, "could not post notification", t)
        }
    }

    companion object {
        const val ACTION = "io.github.obnoria.vdextra.MUSIC_MISSING"
        private const val TAG = "VDExtra"
        private const val CHANNEL_ID = "music"
        /**
         * One fixed ID, so a later missing-music notice replaces the earlier one instead of
         * stacking.
         */
        private const val NOTIFICATION_ID = 2
    }
}
