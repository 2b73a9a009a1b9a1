/*
 * Starts the module as the framework would in the target app, under Robolectric (the host):
 *   mvn -B test -Dtest=ModuleStart                       plays a short file, pauses, resumes
 *   mvn -B test -Dtest=ModuleStart -Dmusic=/no/such.mp3  a missing file
 */
package io.github.obnoria.vdextra

import android.app.NotificationManager
import android.media.MediaPlayer
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ModuleStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val path = System.getProperty("music") ?: File.createTempFile("song", ".mp3").absolutePath
        // The media engine that Robolectric emulates plays only what is registered with it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(180000, 0))
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        Framework.reset()
        app.getSharedPreferences(PrefKeys.NAME, 0).edit().putString(PrefKeys.MUSIC_NAME, File(path).name).commit()
        io.github.libxposed.service.XposedService(app).getRemotePreferences(PrefKeys.NAME).edit()
            .putString(PrefKeys.MUSIC_PATH, path).putFloat(PrefKeys.MUSIC_VOLUME, 0.8f).commit()
        println("module loaded in VirtualDesktop.Quest, music $path")
        Framework.load(app, "VirtualDesktop.Quest")
        for ((state, volume) in listOf(1 to 0.8f, 2 to 0.8f, 1 to 0.3f)) {
            Framework.music(state, volume)
            Thread.sleep(1500)
            shadowOf(Looper.getMainLooper()).idle()
            val p = player
            println("target music ${listOf("idle", "playing", "paused")[state]} at $volume -> custom music " +
                (Framework.customMusic() ?: "untouched") + ", player " +
                if (p == null) "none" else "playing=${p.isPlaying} volume=${shadowOf(p).leftVolume}")
        }
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            println("notification: ${n.extras.getString("android.title")}: ${n.extras.getCharSequence("android.text")}")
        }
    }
}
