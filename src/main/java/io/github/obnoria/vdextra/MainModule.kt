/*
 * The module's entry, named in META-INF/xposed/java_init.list and created by the Xposed framework
 * in the target app's process. When a target package loads, it starts the custom music from the
 * saved source and asks the app for its throttled background update check.
 */
package io.github.obnoria.vdextra

import android.content.Intent
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface.ModuleLoadedParam
import io.github.libxposed.api.XposedModuleInterface.PackageLoadedParam

class MainModule(base: XposedInterface, param: ModuleLoadedParam) : XposedModule(base, param) {

    override fun onPackageLoaded(param: PackageLoadedParam) {
        if (!VdTarget.matches(param.packageName)) return
        val prefs = getRemotePreferences(PrefKeys.NAME)
        val path = prefs.getString(PrefKeys.MUSIC_PATH, PrefKeys.MUSIC_DEFAULT) ?: PrefKeys.MUSIC_DEFAULT
        // "vd" leaves the target's own music alone.
        if (path != PrefKeys.MUSIC_VD) {
            nativeSetCustomMusic(true)
            MusicPlayer.start(this, path, prefs.getFloat(PrefKeys.MUSIC_VOLUME, 1f))
        }
        Thread({ requestUpdateCheck() }, "vdextra-update").apply {
            isDaemon = true
            start()
        }
    }

    // Sent once the target has a context, aimed at UpdateCheckReceiver like MUSIC_MISSING is.
    private fun requestUpdateCheck() {
        val ctx = MusicPlayer.awaitContext() ?: return
        ctx.sendBroadcast(
            Intent(UpdateCheckReceiver.ACTION)
                .setClassName(BuildConfig.APPLICATION_ID, UpdateCheckReceiver::class.java.name)
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES),
        )
    }

    /** 0 idle, 1 playing, 2 paused: the target's own music state. */
    external fun nativeMusicState(): Int

    external fun nativeMusicVolume(): Float

    /** Turns the target's custom-music hook on or off. */
    external fun nativeSetCustomMusic(on: Boolean)

    private companion object {
        init {
            System.loadLibrary("vdextra")
        }
    }
}
