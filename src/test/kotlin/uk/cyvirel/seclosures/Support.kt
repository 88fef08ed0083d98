package uk.cyvirel.seclosures

import android.app.Activity
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.startup.InitializationProvider
import org.robolectric.RuntimeEnvironment
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stub.StubServer

/** The stub server, run in this process on the address the build points the app at. */
object Stub {
    val releases: Path = Files.createDirectories(Path.of("target/stub-releases"))
    private var server: StubServer? = null

    fun up() {
        if (server != null) return
        server = StubServer(Path.of("stubs/data/closures.jsonl"), Path.of("stubs/data"), releases)
            .apply { start(URI(Repository.SERVER).port) }
    }

    fun down() {
        server?.stop()
        server = null
    }
}

val context: Context get() = RuntimeEnvironment.getApplication()

/** The launcher's intent for the app. */
val launcher: Intent get() = context.packageManager.getLaunchIntentForPackage(context.packageName)!!

fun signIn() = Auth(context).signUp("Ann", "ann${System.nanoTime()}@example.com", "", "secret123", false)

/** Grants location and gives the phone a fix. */
fun locate(lat: Double = 51.35, lng: Double = 0.20) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val fix = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; time = System.currentTimeMillis(); accuracy = 5f
    }
    shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(fix)
}

/** As if the last fetch were a minute old, so that the next refresh fetches. */
fun ageLastFetch() = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
    .putLong("lastSuccess", System.currentTimeMillis() - 60_000).apply()

/** What the host does before the app's first screen: WorkManager's start-up provider. */
fun startHost() {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
}

/** Runs the main thread's queue until [done], while the app's worker threads go on. */
fun until(done: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    error("timed out")
}

/** Starts the activity [intent] names as Android does: one that finishes in onCreate goes no further. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> launch(intent: Intent): T {
    val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).create()
    if (!c.get().isFinishing) c.start().postCreate(null).resume().visible()
    return c.get()
}

/** The next activity [this] started, past its permission requests. */
fun Activity.started(): Intent? = generateSequence { shadowOf(this).nextStartedActivity }
    .firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

/** The texts the screen shows, list rows included, in order. */
fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is AdapterView<*> && v.adapter != null -> (0 until v.adapter.count).flatMap { texts(v.adapter.getView(it, null, v)) }
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    v is TextView && v.text.isNotEmpty() -> listOf(v.text.toString())
    else -> emptyList()
}

/** The last view whose text is [text] (a screen's button comes after its heading). */
fun View.withText(text: String): TextView =
    allViews().filterIsInstance<TextView>().last { it.text.toString() == text }

fun View.allViews(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()
