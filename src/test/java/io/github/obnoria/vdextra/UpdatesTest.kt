/*
 * Tests the update flow against a local ReleaseServer that serves a temporary folder, one
 * subfolder per release tag. The system property vdextra.releases tells Updates where to look:
 * point() sets it to the server, and after each test it is set to a local port where connections
 * fail. One test drives the update row from check through the installer's results, one the
 * throttled background check and its notification, and the rest the version, channel, release and
 * download rules of Updates.
 */
package io.github.obnoria.vdextra

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.io.File
import java.io.IOException
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import releases.ReleaseServer

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(PrefKeys.NAME, 0)
    /**
     * JUnit builds a new instance per test, so each test gets its own folder and server.
     */
    private val root = Files.createTempDirectory("releases").toFile()
    private val server = ReleaseServer(root)

    @After
    fun stop() {
        server.stop()
        System.setProperty("vdextra.releases", "http://127.0.0.1:9/releases")
    }

    /** A release folder: "draft" and "prerelease" among the files set those flags. */
    private fun release(tag: String, vararg files: String) {
        // An apk holds text naming its tag and file, so a download can be compared by content;
        // other files are empty markers.
        for (f in files) File(root, tag).apply { mkdirs() }.resolve(f).writeText(if (f.endsWith(".apk")) "apk of $tag/$f" else "")
    }

    private fun point(path: String = "/releases") = System.setProperty("vdextra.releases", server.url + path)

    @Test
    fun updateRowFromCheckToInstallResult() {
        release("v1.1.0", "vdextra.apk")
        point()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val row = activity.findViewById<View>(R.id.row_update)
        val value = activity.findViewById<TextView>(R.id.update_value)
        // The system installer's part: its result for a committed session.
        fun result(session: Int, status: Int, extra: Intent.() -> Unit = {}) {
            app.sendBroadcast(Intent(Updates.INSTALL_ACTION).putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extra))
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun install(): Int {
            row.performClick()
            waitFor { value.text == "1.1.0 available; tap to install" }
            row.performClick()
            waitFor { value.text == "Installing…" && app.packageManager.packageInstaller.allSessions.isNotEmpty() }
            return app.packageManager.packageInstaller.allSessions.last().sessionId
        }

        row.performClick()
        waitFor { value.text == "1.1.0 available; tap to install" }
        row.performClick()
        // Without permission to install packages, the install tap shows a toast and opens the
        // unknown-sources settings.
        assertEquals(app.getString(R.string.update_needs_permission), ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        row.performClick()
        waitFor { value.text == "Installing…" && app.packageManager.packageInstaller.allSessions.isNotEmpty() }
        val session = app.packageManager.packageInstaller.allSessions.single().sessionId
        // The apk lands in the cache as update.apk, with the content the server holds.
        assertEquals("apk of v1.1.0/vdextra.apk", File(app.cacheDir, "update.apk").readText())
        // A result for another session id is ignored, so the row stays at Installing.
        result(session + 1, PackageInstaller.STATUS_SUCCESS)
        assertEquals("Installing…", value.text)
        // Pending user action starts the intent carried in EXTRA_INTENT.
        result(session, PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent("confirm")) }
        assertEquals("confirm", shadowOf(app).nextStartedActivity.action)
        result(session, PackageInstaller.STATUS_SUCCESS)
        assertEquals(app.getString(R.string.update_restart_hint), ShadowToast.getTextOfLatestToast())
        // After success the row shows the running version, still 1.0.0, until the app restarts.
        assertEquals("Installed 1.0.0; tap to check", value.text)

        // A failure shows the installer's status message.
        result(install(), PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "signatures differ") }
        assertEquals("Update failed: signatures differ", value.text)
    }

    @Test
    fun backgroundCheckThrottlesRetriesAndNotifies() {
        release("v1.1.0", "vdextra.apk")
        point()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val check = { app.sendBroadcast(Intent(UpdateCheckReceiver.ACTION).setClass(app, UpdateCheckReceiver::class.java)) }
        check()
        waitFor { notifications.allNotifications.isNotEmpty() }
        assertEquals("Version 1.1.0 is ready to install.", notifications.allNotifications.single().extras.getString("android.text"))

        val stamp = prefs.getLong(PrefKeys.LAST_UPDATE_CHECK, 0)
        app.getSystemService(NotificationManager::class.java).cancelAll()
        point("/gone")
        check()
        shadowOf(Looper.getMainLooper()).idle()
        // A second check right after the first is throttled: the stamp is unchanged, though the
        // server path now fails.
        assertEquals(stamp, prefs.getLong(PrefKeys.LAST_UPDATE_CHECK, 0))

        val now = System.currentTimeMillis()
        // With the last check seven hours back a check runs against the failing path; its stamp
        // lands five to six hours back rather than at now, and nothing is notified.
        prefs.edit().putLong(PrefKeys.LAST_UPDATE_CHECK, now - 7 * 3600_000).commit()
        check()
        waitFor { prefs.getLong(PrefKeys.LAST_UPDATE_CHECK, 0) in now - 6 * 3600_000..now - 5 * 3600_000 }
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun versionRules() {
        // versionOf drops a leading "v", or a numeric prefix with its dash.
        assertEquals("2.14.5", Updates.versionOf("4562-2.14.5"))
        assertEquals("2.6.2-1", Updates.versionOf("v2.6.2-1"))
        // Numeric pre-release parts sort before alphabetic ones, a shorter pre-release before a
        // longer one, any pre-release before its release, and parts compare as numbers, so 2.6.10
        // is above 2.6.2.
        val ordered = listOf("2.6.1", "2.6.2-0", "2.6.2-1", "2.6.2-1.0", "2.6.2-beta", "2.6.2-rc", "2.6.2", "2.6.10")
        for (i in ordered.indices) for (j in ordered.indices) {
            // Every pair is checked, so the list must be strictly ascending.
            assertEquals("${ordered[i]} vs ${ordered[j]}", i.compareTo(j), Integer.signum(Updates.compareVersions(ordered[i], ordered[j])))
        }
        // Missing parts count as zero.
        assertEquals(0, Updates.compareVersions("2.6", "2.6.0"))
        assertEquals(Updates.DEV, Updates.channelOf("dev"))
        // Null and unknown names fall back to the stable channel.
        assertEquals(Updates.STABLE, Updates.channelOf(null))
        assertEquals(Updates.STABLE, Updates.channelOf("beta"))
    }

    @Test
    fun latestRelease() {
        release("1000-1.0.5", "a.apk")
        release("v1.0.10", "app.apk", "beta.apk", "notes.txt")
        release("v1.0.9", "app.apk")
        release("v1.1.0", "notes.txt")
        release("v1.1.0-1", "app.apk", "prerelease")
        release("v1.2.0", "app.apk", "draft")
        point()
        // Stable takes 1.0.10 over 1.0.9 as numbers; v1.1.0 has no apk, the prerelease counts only
        // for dev, and the draft for neither.
        val stable = Updates.latest(Updates.STABLE)!!
        assertEquals("1.0.10", stable.version)
        // The url ends in app.apk though beta.apk sits in the same folder.
        assertTrue(stable.apkUrl.endsWith("/v1.0.10/app.apk"))
        assertEquals(File(root, "v1.0.10/app.apk").length(), stable.apkSize)
        assertEquals("1.1.0-1", Updates.latest(Updates.DEV)!!.version)

        assertEquals(stable.apkSize, Updates.download(app, stable).length())
        val short = Updates.Release(stable.version, stable.apkUrl, stable.apkSize + 1)
        // A download shorter than the announced size throws.
        assertTrue(assertThrows(IOException::class.java) { Updates.download(app, short) }.message!!.startsWith("download incomplete"))

        point("/download/v1.0.10/notes.txt")
        // A response that is not a release listing throws with this message.
        assertEquals("unexpected response from GitHub", assertThrows(IOException::class.java) { Updates.latest(Updates.STABLE) }.message)
        point("/nothing")
        // An HTTP 404 surfaces in the message.
        assertTrue(assertThrows(IOException::class.java) { Updates.latest(Updates.STABLE) }.message!!.contains("404"))
        System.setProperty("vdextra.releases", "http://127.0.0.1:9/releases")
        assertThrows(IOException::class.java) { Updates.latest(Updates.STABLE) }
        root.resolve("v1.0.10").deleteRecursively()
        root.resolve("v1.0.9").deleteRecursively()
        root.resolve("1000-1.0.5").deleteRecursively()
        point()
        // With no stable release left that has an apk, latest returns null.
        assertNull(Updates.latest(Updates.STABLE))
    }
}
