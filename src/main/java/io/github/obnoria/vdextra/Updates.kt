/*
 * Finds the newest release for a channel in a JSON release list, downloads its APK into the app
 * cache, and writes it into a PackageInstaller session. latest() fetches the list through get()
 * and open(), turns each tag into a version with versionOf(), and ranks versions with
 * compareVersions(). download() turns the chosen Release into a File, which install() streams into
 * a new session before committing it. The commit result is delivered as a broadcast on
 * INSTALL_ACTION, with the session id as the PendingIntent request code.
 */
package io.github.obnoria.vdextra

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray

/**
 * Sideload updates: asks the GitHub releases API for the newest build on the stable or dev
 * channel, downloads the APK straight from the release assets, and installs it through a
 * PackageInstaller session owned by this app.
 */
object Updates {
    // The release server; the system property vdextra.releases points it elsewhere.
    private val RELEASES_URL: String get() = System.getProperty("vdextra.releases", "https://api.github.com/repos/example-user/vdextra/releases?per_page=30")
    private const val TIMEOUT_MS = 15000

    const val STABLE = "stable"
    const val DEV = "dev"

    /**
     * Any value other than exactly DEV, including null or an unknown string, maps to STABLE.
     */
    fun channelOf(pref: String?): String = if (pref == DEV) DEV else STABLE

    /**
     * An apkSize of 0 means the size is unknown, and download() then skips its length check.
     */
    class Release(val version: String, val apkUrl: String, val apkSize: Long)

    /** The newest published release on [channel], or null. Throws IOException when offline / API error. */
    fun latest(channel: String): Release? {
        /**
         * get() throws IOException for HTTP 404 and for any non-2xx status, so latest() passes
         * those failures on to its caller.
         */
        val response = get(RELEASES_URL)
        /**
         * Any parse failure is rethrown as IOException, so callers handle a single exception type
         * for network and format errors.
         */
        val arr = try {
            JSONArray(response)
        } catch (_: Throwable) {
            throw IOException("unexpected response from GitHub")
        }
        var best: Release? = null
        for (i in 0 until arr.length()) {
            val r = arr.optJSONObject(i) ?: continue
            if (r.optBoolean("draft", false)) continue
            // stable channel only takes full releases; dev takes everything published.
            if (channel != DEV && r.optBoolean("prerelease", false)) continue
            val tag = r.optString("tag_name", "")
            // Releases with a missing or empty tag are skipped.
            if (tag.isEmpty()) continue
            val assets = r.optJSONArray("assets")
            var url: String? = null
            var size = 0L
            // Only the first asset whose name ends in ".apk" is used, and a release with no such
            // asset is dropped at the null check below.
            for (j in 0 until (assets?.length() ?: 0)) {
                val a = assets?.optJSONObject(j) ?: continue
                if (a.optString("name", "").endsWith(".apk")) {
                    url = a.optString("browser_download_url", null)
                    size = a.optLong("size", 0L)
                    break
                }
            }
            if (url == null) continue
            val candidate = Release(versionOf(tag), url, size)
            // The highest version wins regardless of listing order.
            if (best == null || compareVersions(candidate.version, best.version) > 0) {
                // Because the comparison must be strictly greater, a tie keeps the release listed
                // earlier.
                best = candidate
            }
        }
        return best
    }

    /** "4562-2.14.5" → "2.14.5"; otherwise a leading "v" is dropped. */
    fun versionOf(tag: String): String {
        // For "4562-2.14.5", i is 4 and "4562" is numeric, so the result is "2.14.5". For
        // "v2.6.2-1", the prefix "v2.6.2" is not numeric, so only the "v" is dropped, giving
        // "2.6.2-1".
        val i = tag.indexOf('-')
        if (i > 0 && isNumeric(tag.substring(0, i))) {
            return tag.substring(i + 1)
        }
        return tag.removePrefix("v")
    }

    /** Dotted-numeric compare with prerelease rules: "2.6.2" > "2.6.2-1" > "2.6.2-0". */
    fun compareVersions(a: String, b: String): Int {
        // limit = 2 keeps later hyphens inside the prerelease part, so "2.6.2-rc-1" splits into
        // "2.6.2" and "rc-1".
        val aParts = a.split("-", limit = 2)
        val bParts = b.split("-", limit = 2)
        val numCompare = compareNumeric(aParts[0], bParts[0])
        if (numCompare != 0) return numCompare
        val aPre = aParts.size > 1
        val bPre = bParts.size > 1
        if (aPre != bPre) return if (aPre) -1 else 1 // full release > prerelease
        // Both versions are full releases with equal numbers.
        if (!aPre) return 0
        return comparePrerelease(aParts[1], bParts[1])
    }

    private fun compareNumeric(a: String, b: String): Int {
        val aN = a.split(".")
        val bN = b.split(".")
        for (i in 0 until maxOf(aN.size, bN.size)) {
            // Missing or non-integer parts count as 0, so "2.6" equals "2.6.0".
            val cmp = part(aN, i).compareTo(part(bN, i))
            if (cmp != 0) return cmp
        }
        return 0
    }

    private fun comparePrerelease(a: String, b: String): Int {
        val aP = a.split(".")
        val bP = b.split(".")
        for (i in 0 until maxOf(aP.size, bP.size)) {
            // When one list runs out, the missing field is "", so the shorter list ranks lower:
            // "1" < "1.0".
            val x = aP.getOrElse(i) { "" }
            val y = bP.getOrElse(i) { "" }
            if (x == y) continue
            if (x.isEmpty()) return -1
            if (y.isEmpty()) return 1
            val xNum = isNumeric(x)
            val yNum = isNumeric(y)
            if (xNum && yNum) return x.toInt().compareTo(y.toInt())
            // A numeric identifier ranks below an alphanumeric one, so "1" < "rc".
            if (xNum != yNum) return if (xNum) -1 else 1
            return x.compareTo(y)
        }
        return 0
    }

    /**
     * Only ASCII digits count, and the empty string is not numeric.
     */
    private fun isNumeric(s: String): Boolean = s.isNotEmpty() && s.all { it in '0'..'9' }

    private fun part(parts: List<String>, i: Int): Int = parts.getOrNull(i)?.trim()?.toIntOrNull() ?: 0

    private fun get(url: String): String {
        val c = open(url)
        try {
            val code = c.responseCode
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                throw IOException("releases are not public (HTTP 404)")
            }
            // Any status outside 200–299 fails, for example 304 gives 304 / 100 = 3.
            if (code / 100 != 2) {
                throw IOException("GitHub returned HTTP $code")
            }
            // The whole body is read into memory and decoded as UTF-8.
            return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            // Disconnects on both success and every thrown error.
            c.disconnect()
        }
    }

    private fun open(url: String): HttpURLConnection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = TIMEOUT_MS
        readTimeout = TIMEOUT_MS
        instanceFollowRedirects = true
        setRequestProperty("Accept", "application/vnd.github+json")
        setRequestProperty("User-Agent", "VDExtra")
    }

    /** Download the release APK to the app cache, verifying the size GitHub reported. */
    fun download(ctx: Context, r: Release): File {
        // The file name is fixed, so each download overwrites the previous one.
        val dest = File(ctx.cacheDir, "update.apk")
        val c = open(r.apkUrl)
        try {
            if (c.responseCode / 100 != 2) {
                throw IOException("download failed with HTTP ${c.responseCode}")
            }
            c.inputStream.use { input ->
                dest.outputStream().use { out -> input.copyTo(out, 64 * 1024) }
            }
        } finally {
            c.disconnect()
        }
        if (dest.length() == 0L) throw IOException("downloaded file is empty")
        // If apkSize is 1000 and 998 bytes arrived, this throws "998 of 1000 bytes".
        if (r.apkSize > 0 && dest.length() != r.apkSize) {
            throw IOException("download incomplete: ${dest.length()} of ${r.apkSize} bytes")
        }
        return dest
    }

    const val INSTALL_ACTION = "io.github.obnoria.vdextra.INSTALL_RESULT"

    /** Stage the APK into an own-app PackageInstaller session and commit it; the commit
     *  result comes back as a broadcast on [INSTALL_ACTION]. */
    fun install(ctx: Context, apk: File, onSession: (Int) -> Unit) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName) // own-app session
        val sessionId = installer.createSession(params)
        // onSession gets the id before any bytes are written or the session is committed.
        onSession(sessionId)
        installer.openSession(sessionId).use { session ->
            apk.inputStream().use { input ->
                session.openWrite("vdextra", 0, apk.length()).use { out ->
                    input.copyTo(out, 64 * 1024)
                    // Flushes the written bytes to storage before the stream closes and commit
                    // runs.
                    session.fsync(out)
                }
            }
            val intent = Intent(INSTALL_ACTION).setPackage(ctx.packageName)
            // Using the session id as the request code gives each session its own PendingIntent.
            // FLAG_MUTABLE lets the installer add its status extras to the result intent.
            val pending = PendingIntent.getBroadcast(
                ctx, sessionId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(pending.intentSender)
        }
    }

    /**
     * True only when the user has allowed this app to install unknown apps.
     */
    fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    /**
     * Builds the "package:<name>" URI form that per-app settings screens take.
     */
    fun settingsUriFor(ctx: Context): Uri = Uri.parse("package:" + ctx.packageName)
}
