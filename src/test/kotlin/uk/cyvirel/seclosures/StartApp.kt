package uk.cyvirel.seclosures

import android.app.Activity
import android.content.Intent
import android.view.View
import java.net.BindException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start, run by the README's start command: the stub server, then the launcher intent on
 * the Robolectric host, as Android starts it, and what each screen it opens holds.
 * -Dstart.account=name:email:password first signs that account up (or in) against the stub server.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        try { Stub.up() } catch (e: BindException) { /* a stub server runs already: the app uses it */ }
        startHost()
        System.getProperty("start.account")?.split(":", limit = 3)?.let { (name, email, password) ->
            try { Auth(context).signUp(name, email, "", password, false) }
            catch (e: Auth.Problem) { Auth(context).signIn(email, password, false) }
        }
        var intent: Intent? = launcher
        while (intent != null) {
            val activity = launch<Activity>(intent)
            val screen = activity.findViewById<View>(android.R.id.content)
            until { texts(screen).none { it == "Updating…" } }
            if (!activity.isFinishing) {
                println("== ${activity.javaClass.simpleName}: ${activity.actionBar?.title} · ${activity.actionBar?.subtitle}")
                texts(screen).forEach { println("  $it") }
            }
            intent = activity.started()
        }
    }
}
