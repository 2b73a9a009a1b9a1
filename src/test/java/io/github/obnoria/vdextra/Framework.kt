/*
 * The Xposed framework's part, which is not served: creates the module named in
 * META-INF/xposed/java_init.list as the framework does, tells it of a loaded package, and drives
 * the native stand-in of stubs/native through the files it reads and writes.
 */
package io.github.obnoria.vdextra

import android.content.Context
import android.os.Looper
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface.ModuleLoadedParam
import io.github.libxposed.api.XposedModuleInterface.PackageLoadedParam
import io.github.libxposed.service.XposedService
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [what] holds, for five seconds at most. */
fun waitFor(what: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!what()) {
        assertTrue(System.currentTimeMillis() < end)
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

object Framework {
    fun load(app: Context, pkg: String): XposedModule {
        val name = javaClass.classLoader!!.getResource("META-INF/xposed/java_init.list")!!.readText().trim().lines().first()
        val base = object : XposedInterface {
            override fun getRemotePreferences(group: String) = XposedService(app).getRemotePreferences(group)
        }
        val module = Class.forName(name).getConstructor(XposedInterface::class.java, ModuleLoadedParam::class.java)
            .newInstance(base, object : ModuleLoadedParam {}) as XposedModule
        module.onPackageLoaded(PackageLoadedParam { pkg })
        return module
    }

    /** What the target's music engine reports: 0 idle, 1 playing, 2 paused. */
    fun music(state: Int, volume: Float) = File("target/native/state").writeText("$state $volume")

    /** The custom-music switch as the module last set it, or null. */
    fun customMusic(): String? = File("target/native/custom").takeIf { it.exists() }?.readText()?.trim()

    /** A new process: ends the player thread of the last one. */
    fun reset() {
        File("target/native/custom").delete()
        music(0, 1f)
        val field = MusicPlayer::class.java.getDeclaredField("thread").apply { isAccessible = true }
        (field.get(MusicPlayer) as Thread?)?.apply { interrupt(); join() }
        field.set(MusicPlayer, null)
    }
}
