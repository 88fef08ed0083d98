/*
 * Compares a published build number with the one built into the app, downloads the APK into the
 * cache directory, and wraps it in a FileProvider URI for the system installer. Callers are
 * expected to check latest against current, download, confirm canInstall, then start
 * installIntent. Both fetches go through get, which follows redirects by hand and only to https
 * targets.
 */
package uk.cyvirel.seclosures

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class Updater(private val context: Context) {

    /** build number baked into this APK */
    val current: Int get() = 27

    /** latest published build, or null if it can't be checked */
    fun latest(): Int? = try {
        get("${BuildConfig.UPDATE_BASE}/version.txt")
            .toString(Charsets.UTF_8).trim().toIntOrNull()
    } catch (e: Exception) {
        null
    }

    /**
     * This overwrites any earlier download. If the archive cannot be read or names another
     * package, the file is deleted and an exception is thrown.
     */
    fun download(): File {
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val out = File(dir, "SEClosures.apk")
        out.writeBytes(get("${BuildConfig.UPDATE_BASE}/SEClosures.apk"))
        val info = context.packageManager.getPackageArchiveInfo(out.path, 0)
        if (info?.packageName != context.packageName) {
            out.delete()
            throw Exception("Downloaded file is not an update for this app")
        }
        return out
    }

    /** whether the user has allowed installs from this app */
    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    fun installIntent(file: File): Intent {
        // getUriForFile throws if the authority or the file's directory is not configured for this
        // provider.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /** follows up to 5 redirects by hand */
    private fun get(url: String): ByteArray {
        var target = url
        repeat(5) {
            val conn = URL(target).openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 20_000
            conn.readTimeout = 60_000
            try {
                val code = conn.responseCode
                if (code in 200..299) return conn.inputStream.use { it.readBytes() }
                if (code in 301..303 || code == 307 || code == 308) {
                    val location = conn.getHeaderField("Location") ?: throw Exception("Bad redirect")
                    if (!location.startsWith("https://", ignoreCase = true)) throw Exception("Bad redirect")
                    target = location
                    return@repeat
                }
                throw Exception("HTTP $code")
            } finally {
                conn.disconnect()
            }
        }
        throw Exception("Too many redirects")
    }
}
