package uk.cyvirel.seclosures

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The app's account, kept by the account service on [Repository.SERVER]. The signed-in account is
 * kept in the app's preferences. Every call blocks: run it off the main thread. Any failure is a
 * [Problem] whose message can be shown as it is.
 */
class Auth(context: Context) {

    class Problem(message: String) : Exception(message)

    private val prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    val signedIn: Boolean get() = prefs.getString("token", null) != null
    val name: String get() = prefs.getString("name", "") ?: ""
    val email: String get() = prefs.getString("email", "") ?: ""

    var marketing: Boolean
        get() = prefs.getBoolean("marketing", false)
        set(v) {
            call("marketing", "token" to token(), "marketing" to v.toString())
            prefs.edit().putBoolean("marketing", v).apply()
        }

    fun signUp(name: String, email: String, phone: String, password: String, marketing: Boolean) = keep(
        call("signup", "name" to name, "email" to email, "phone" to phone, "password" to password,
            "marketing" to marketing.toString()),
    )

    fun signIn(email: String, password: String, marketing: Boolean) = keep(
        call("signin", "email" to email, "password" to password, "marketing" to marketing.toString()),
    )

    /** Asks for a reset email; returns the service's answer. */
    fun resetPassword(email: String): String = call("reset", "email" to email)["message"].str().orEmpty()

    /** Signed out on this phone even when the service can't be told. */
    fun signOut() {
        val t = token()
        prefs.edit().clear().apply()
        call("signout", "token" to t)
    }

    fun deleteAccount(password: String) {
        call("delete", "token" to token(), "password" to password)
        prefs.edit().clear().apply()
    }

    private fun token() = prefs.getString("token", "") ?: ""

    private fun keep(account: Map<String, Any?>) {
        prefs.edit()
            .putString("token", account["token"].str())
            .putString("name", account["name"].str())
            .putString("email", account["email"].str())
            .putBoolean("marketing", account["marketing"] == true)
            .apply()
    }

    /** POSTs a form to the account service and returns its JSON answer. */
    private fun call(action: String, vararg fields: Pair<String, String>): Map<String, Any?> {
        return try {
            val conn = URL("${Repository.SERVER}/v1/account/$action").openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 20_000
                conn.readTimeout = 40_000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { out ->
                    out.write(fields.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }.toByteArray())
                }
                val ok = conn.responseCode in 200..299
                val body = (if (ok) conn.inputStream else conn.errorStream)?.reader()?.use { it.readText() }
                val json = runCatching { Json.parse(body.orEmpty()).obj() }.getOrDefault(emptyMap())
                if (!ok) throw Problem(json["error"].str() ?: "Something went wrong (HTTP ${conn.responseCode}). Please try again.")
                json
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            throw Problem("Can't reach the Coned Off server. Check your connection and try again.")
        }
    }
}
