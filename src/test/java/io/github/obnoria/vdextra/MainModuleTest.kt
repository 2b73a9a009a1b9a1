/*
 * Loads MainModule through Framework as the target package "VirtualDesktop.Quest", with the music
 * path saved in the remote preferences beforehand, and checks what follows: the custom-music
 * switch, the MediaPlayer the module creates, the missing-music notification and the update-check
 * request. Before each test Framework.reset ends the previous player thread and restores idle
 * target music, and a create listener captures each new MediaPlayer in player.
 */
package io.github.obnoria.vdextra

import android.app.NotificationManager
import android.media.MediaPlayer
import io.github.libxposed.service.XposedService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MainModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private var player: MediaPlayer? = null

    @Before
    fun reset() {
        Framework.reset()
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
    }

    private fun start(path: String) {
        // commit() writes synchronously, so the path is in place before the module reads it.
        XposedService(app).getRemotePreferences(PrefKeys.NAME).edit().putString(PrefKeys.MUSIC_PATH, path).commit()
        Framework.load(app, "VirtualDesktop.Quest")
    }

    /**
     * Null when no notification is posted, or when more than one is.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.singleOrNull()

    @Test
    fun savedFileFollowsTheTargetsMusic() {
        val file = File.createTempFile("song", ".mp3")
        // Robolectric plays only registered data sources; this one lasts 60000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(60000, 0))
        start(file.path)
        assertEquals("1", Framework.customMusic())
        Framework.music(1, 1f)
        waitFor { player?.isPlaying == true }
        Framework.music(2, 1f)
        waitFor { player?.isPlaying == false }
        // The target's volume, here 0.4, is carried over to the player's left volume.
        Framework.music(1, 0.4f)
        waitFor { player?.isPlaying == true && shadowOf(player).leftVolume == 0.4f }
    }

    @Test
    fun targetsOwnMusicStartsNothing() {
        start(PrefKeys.MUSIC_VD)
        // Gives any player start a moment before asserting that nothing ran.
        Thread.sleep(300)
        assertNull(Framework.customMusic())
        assertNull(player)
    }

    @Test
    fun missingFileHandsTheMusicBack() {
        app.getSharedPreferences(PrefKeys.NAME, 0).edit().putString(PrefKeys.MUSIC_NAME, "gone.mp3").commit()
        start("/no/such/gone.mp3")
        waitFor { notification() != null }
        // "0": the module switched custom music off again, since the file could not be opened.
        assertEquals("0", Framework.customMusic())
        assertEquals("Custom music not found", notification()!!.extras.getString("android.title"))
        assertTrue(notification()!!.extras.getCharSequence("android.text")!!.startsWith("gone.mp3 is gone"))
    }

    @Test
    fun missingFileWithoutName() {
        start("/no/such/file.mp3")
        waitFor { notification() != null }
        assertEquals(app.getString(R.string.notif_music_missing_text), notification()!!.extras.getCharSequence("android.text"))
    }

    @Test
    fun asksForTheUpdateCheck() {
        start(PrefKeys.MUSIC_VD)
        // Even with "vd", the module's update thread asks for a check, which stamps
        // LAST_UPDATE_CHECK in the app's preferences.
        waitFor { app.getSharedPreferences(PrefKeys.NAME, 0).contains(PrefKeys.LAST_UPDATE_CHECK) }
    }
}
