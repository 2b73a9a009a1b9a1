/*
 * Plays a local file or an http(s) stream with MediaPlayer on one background daemon thread, and
 * polls the module every 200 ms so playback follows the native state and volume. start spawns the
 * thread once. run waits for an application context, resolves and opens the source, and then
 * loops, acting only when the native state changes. If anything fails before playback starts,
 * giveUp turns custom music off through the module and broadcasts a missing-music intent.
 */
package io.github.obnoria.vdextra

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import java.io.File

/**
 * Custom music: plays a local file or a stream, following the native
 * music state (playing or paused) and volume.
 *
 * When the source cannot be found or opened, it hands the music back to
 * the native side instead.
 */
object MusicPlayer {

    private const val TAG = "VDExtra"

    /**
     * These are compared with what nativeMusicState returns. IDLE also seeds the loop's last
     * state, so the first PLAYING or PAUSED reading counts as a change.
     */
    private const val IDLE = 0
    private const val PLAYING = 1
    private const val PAUSED = 2

    /**
     * Set only by start and never reset, so every later start call returns early, even after the
     * loop has ended.
     */
    private var thread: Thread? = null

    /**
     * Synchronized so two concurrent callers cannot both see null and spawn two threads.
     */
    @Synchronized
    fun start(module: MainModule, path: String, volume: Float) {
        if (thread != null) return
        thread = Thread({ run(module, path, volume) }, "vdextra-music").apply {
            // Daemon, so this thread does not keep the process alive.
            isDaemon = true
            start()
        }
    }

    /**
     * Only these two prefixes count as a stream. Any other string is treated as a file path.
     */
    private fun isStream(path: String) = path.startsWith("http://") ||
        path.startsWith("https://")

    private fun resolve(source: String): String? {
        if (isStream(source)) return source
        // canRead rejects a missing or unreadable file before MediaPlayer is tried, so run can
        // fall back early.
        if (File(source).canRead()) return source
        Log.w(TAG, "custom music gone: $source")
        return null
    }

    /**
     * Configures and synchronously prepares a player. Any failure releases it and returns null,
     * which run treats as a reason to give up at first, or to stay silent on a later reopen.
     */
    private fun open(target: String, volume: Float): MediaPlayer? {
        val player = MediaPlayer()
        return try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            player.setDataSource(target)
            // A stream has no end to loop back to.
            player.isLooping = !isStream(target)
            player.setVolume(volume, volume)
            // prepare blocks this thread, which for a stream includes the time spent connecting.
            player.prepare()
            player
        } catch (t: Throwable) {
            Log.w(TAG, "could not open $target", t)
            close(player)
            null
        }
    }

    /**
     * Release errors are swallowed so cleanup at the end of run cannot throw.
     */
    private fun close(player: MediaPlayer?) {
        if (player == null) return
        try {
            player.release()
        } catch (_: Throwable) {
        }
    }

    /**
     * Returns the volume now in effect: current if the native read fails or is unchanged,
     * otherwise the new value. For example, with current 0.5 and native 0.8, both channels are set
     * to 0.8 and 0.8 is returned. With a null player the new value is still returned, and a later
     * reopen uses it.
     */
    private fun syncVolume(
        module: MainModule,
        player: MediaPlayer?,
        current: Float,
    ): Float {
        val volume = try {
            module.nativeMusicVolume()
        } catch (_: Throwable) {
            return current
        }
        if (volume == current) return current
        if (player != null) {
            try {
                player.setVolume(volume, volume)
            } catch (t: Throwable) {
                Log.w(TAG, "custom music volume failed", t)
            }
        }
        return volume
    }

    private fun run(module: MainModule, source: String, initialVolume: Float) {
        var volume = initialVolume
        val ctx = awaitContext()
        if (ctx == null) {
            Log.w(TAG, "custom music: no context, falling back to VD")
            giveUp(module, null)
            return
        }

        val target = resolve(source)
        if (target == null) {
            giveUp(module, ctx)
            return
        }

        // Computed once. It decides whether a pause closes the player or merely pauses it.
        val stream = isStream(target)
        var player: MediaPlayer? = open(target, volume)
        if (player == null) {
            giveUp(module, ctx)
            return
        }
        Log.i(TAG, "custom music ready: $target volume=$volume")

        var last = IDLE
        while (true) {
            // A failed native read ends the loop, and the player is then released.
            val state = try {
                module.nativeMusicState()
            } catch (_: Throwable) {
                break
            }
            // Only changes are acted on. A state other than PLAYING or PAUSED does nothing but is
            // still recorded in last.
            if (state != last) {
                try {
                    when (state) {
                        PLAYING -> {
                            // After a stream pause, player is null, so playing reopens the live
                            // stream at the current volume. If that open fails, nothing retries
                            // until the state changes again.
                            if (player == null) player = open(target, volume)
                            if (player != null && !player.isPlaying) player.start()
                        }
                        PAUSED -> {
                            val p = player
                            if (p != null) {
                                if (stream) {
                                    // A paused stream is closed and
                                    // reopened on the next play.
                                    close(p)
                                    player = null
                                } else if (p.isPlaying) {
                                    p.pause()
                                }
                            }
                        }
                    }
                } catch (t: Throwable) {
                    Log.w(TAG, "custom music transition failed", t)
                    // A failed transition ends the loop instead of retrying.
                    break
                }
                last = state
            }
            // Volume is checked on every cycle, not only when the state changes.
            volume = syncVolume(module, player, volume)
            try {
                Thread.sleep(200)
            } catch (_: InterruptedException) {
                break
            }
        }
        // Releases whatever player is still open when the loop exits.
        close(player)
    }

    // Hands the music back to the native side and, given a context,
    // reports the missing source.
    private fun giveUp(module: MainModule, ctx: Context?) {
        try {
            // Attempted even without a context, and errors are ignored.
            module.nativeSetCustomMusic(false)
        } catch (_: Throwable) {
        }
        if (ctx == null) return
        try {
            // The explicit class name aims the intent at MusicMissingReceiver.
            // FLAG_INCLUDE_STOPPED_PACKAGES lets it reach the package even while that package is
            // stopped.
            ctx.sendBroadcast(
                Intent(MusicMissingReceiver.ACTION)
                    .setClassName(BuildConfig.APPLICATION_ID, MusicMissingReceiver::class.java.name)
                    .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES),
            )
        } catch (t: Throwable) {
            Log.w(TAG, "could not report missing music", t)
        }
    }

    // Polls for the application context, once a second for up to 30 tries.
    internal fun awaitContext(): Context? {
        var tries = 0
        while (tries < 30) {
            try {
                // Returns null until the application exists, so the loop keeps sleeping. The wait
                // lasts about 30 seconds at most.
                val app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null)
                if (app is Context) return app
            } catch (_: Throwable) {
                // A reflection failure stops the wait at once instead of retrying.
                break
            }
            try {
                Thread.sleep(1000)
            } catch (_: InterruptedException) {
                break
            }
            tries++
        }
        return null
    }
}
