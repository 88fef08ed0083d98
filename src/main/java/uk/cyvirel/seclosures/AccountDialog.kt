/*
 * Shows the account dialog from an Activity, with a layout filled from an Auth built on that
 * activity. Saving the opt-in, signing out and deleting the account each run their Auth call on a
 * new thread. Failures of type Auth.Problem come back as toasts posted through runOnUiThread.
 * Signing out, or a successful delete, opens the welcome screen in a fresh task and finishes the
 * current activity.
 */
package uk.cyvirel.seclosures

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * The account panel: name and email, the marketing opt-in, the terms link,
 * and the save, sign out and delete account actions.
 */
object AccountDialog {

    fun show(activity: Activity) {
        val auth = Auth(activity)
        // Twenty density-independent pixels converted to pixels, e.g. a density of 2.0 gives 40,
        // so the top padding of pad / 2 is 20.
        val pad = (20 * activity.resources.displayMetrics.density).toInt()

        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }
        box.addView(
            TextView(activity).apply {
                text = "${auth.name}\n${auth.email}"
                textSize = 16f
            }
        )
        val offers = CheckBox(activity).apply {
            text = "Email me news and offers from Coned Off and Kingpin Nav"
            // Starts from the stored value, so the Save button's comparison only finds a change
            // the user made.
            isChecked = auth.marketing
        }
        box.addView(offers)
        box.addView(
            TextView(activity).apply {
                text = "Terms of use  ·  Privacy notice"
                setTextColor(0xFF64B5F6.toInt())
                textSize = 14f
                setPadding(0, pad / 2, 0, 0)
                setOnClickListener { open(activity, "https://api.closures-app.example/terms") }
            }
        )

        AlertDialog.Builder(activity)
            .setTitle("Your account")
            .setView(box)
            .setPositiveButton("Save") { _, _ ->
                // Only write when the tick differs from the saved value.
                if (offers.isChecked != auth.marketing) {
                    // Runs on a background thread, so the dialog closes without waiting; the toast
                    // reads "Saved" on success or the problem's message on failure.
                    background(activity, "Saved") { auth.marketing = offers.isChecked }
                }
            }
            .setNeutralButton("Sign out") { _, _ ->
                background(activity, null) { auth.signOut() }
                // Called straight away on the main thread, without waiting for the sign-out thread
                // to finish.
                toWelcome(activity)
            }
            .setNegativeButton("Delete account") { _, _ -> confirmDelete(activity, auth) }
            .show()
    }

    private fun confirmDelete(activity: Activity, auth: Auth) {
        val pw = EditText(activity).apply {
            hint = "Your password"
            // The password variation masks the typed characters.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        val box = LinearLayout(activity).apply {
            setPadding(pad, 0, pad, 0)
            addView(pw, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        AlertDialog.Builder(activity)
            .setTitle("Delete your account?")
            .setMessage("This permanently removes your name, email and phone number from Coned Off. It can't be undone.")
            .setView(box)
            .setPositiveButton("Delete") { _, _ ->
                Thread {
                    var err: String? = null
                    try {
                        // Runs off the main thread because the password check and deletion go
                        // through Auth, whose failures arrive as Auth.Problem.
                        auth.deleteAccount(pw.text.toString())
                    } catch (e: Auth.Problem) {
                        err = e.message
                    }
                    // Views and toasts may only be touched on the main thread, so the result is
                    // handed back there.
                    activity.runOnUiThread {
                        if (err != null) {
                            Toast.makeText(activity, err, Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(activity, "Your account has been deleted", Toast.LENGTH_LONG).show()
                            toWelcome(activity)
                        }
                    }
                }.start()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Network work off the main thread; surface the failure in a toast. [ok] is shown on success if set. */
    private fun background(activity: Activity, ok: String?, work: () -> Unit) {
        Thread {
            var err: String? = null
            try {
                work()
            } catch (e: Auth.Problem) {
                err = e.message
            }
            activity.runOnUiThread {
                // A failure message wins over the success text; when both are null, nothing is
                // shown.
                val msg = err ?: ok
                if (msg != null) Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    /** Back to the welcome screen. Clears the task so back can't return to the map. */
    private fun toWelcome(activity: Activity) {
        activity.startActivity(
            Intent(activity, WelcomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        activity.finish()
    }

    private fun open(activity: Activity, url: String) {
        try {
            // startActivity throws if no installed app can handle the link, which the catch below
            // absorbs.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            // Nothing can open the link; ignore.
        }
    }
}
