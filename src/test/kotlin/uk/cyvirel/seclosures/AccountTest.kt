/*
 * Drives the welcome and account screens under Robolectric, checking the terms gate, the
 * create-account validation messages, sign-in with password reset, and the Account dialog's
 * marketing, sign-out and delete actions. Each test starts after Stub.up() and startHost() and
 * uses a fresh email, so accounts made by earlier tests never clash. The helpers stack: welcome()
 * launches the launcher and follows its redirect, accountStep() ticks the terms and continues, and
 * submit() fills fields by hint and then clicks a button by its label. Results are read either
 * from the screen or through a new Auth on the same context, which reads the same stored
 * preferences.
 */
package uk.cyvirel.seclosures

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 1, 2, 3 and 8: the account gate and terms, creating an account, signing in, the Account dialog. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun up() { Stub.up(); startHost() }

    /**
     * System.nanoTime() makes each address unique within a run, so the duplicate-account check in
     * createAccount fails only where the test means it to.
     */
    private fun email() = "driver${System.nanoTime()}@example.com"

    /** The launcher's MainActivity, which sends a signed-out user to Welcome. */
    private fun start(): Activity = launch(launcher)

    /**
     * When signed out, MainActivity is already finishing. The intent it started is launched by
     * hand and must resolve to WelcomeActivity. The content root that comes back is what the view
     * helpers search.
     */
    private fun welcome(): Pair<Activity, View> {
        val main = start()
        assertTrue(main.isFinishing)
        val w = launch<Activity>(main.started()!!)
        assertEquals(WelcomeActivity::class.java, w.javaClass)
        return w to w.findViewById(android.R.id.content)
    }

    /**
     * The hint must match exactly, so changing any field's hint text breaks these lookups; first()
     * throws when no field has it.
     */
    private fun View.field(hint: String) = allViews().filterIsInstance<EditText>().first { it.hint == hint }

    /** Through the terms to the account step, signing in when [signIn]. */
    private fun accountStep(signIn: Boolean): Pair<Activity, View> {
        // The box has to be ticked before Continue is clicked, because termsGate shows Continue
        // stays disabled until then.
        val (w, page) = welcome()
        (page.withText("I agree to the terms of use and privacy notice") as CheckBox).performClick()
        page.withText("Continue").performClick()
        if (signIn) page.withText("Already have an account? Sign in").performClick()
        return w to page
    }

    /**
     * All fields are set before the one click. Fields that are not named keep what an earlier
     * submit typed, and createAccount relies on this when it changes one field at a time.
     */
    private fun View.submit(label: String, vararg fields: Pair<String, String>): Unit =
        fields.forEach { (hint, value) -> field(hint).setText(value) }.also { withText(label).performClick() }

    /** The message under the form, once there is one. */
    private fun View.error(): String {
        // This waits for a visible message in that colour first, because the answers to account
        // calls may appear after the click returns. The read below then takes the first TextView
        // in that colour.
        until { allViews().any { it is TextView && it.currentTextColor == 0xFFB42318.toInt() && it.visibility == View.VISIBLE } }
        return allViews().filterIsInstance<TextView>().first { it.currentTextColor == 0xFFB42318.toInt() }.text.toString()
    }

    @Test
    fun termsGate() {
        val (w, page) = welcome()
        val cont = page.withText("Continue")
        // Continue starts disabled. Both links must start a view intent before the box is ticked,
        // and only ticking the box enables Continue.
        assertFalse(cont.isEnabled)
        page.withText("Read the full terms of use").performClick()
        assertEquals(Intent.ACTION_VIEW, w.started()!!.action)
        page.withText("Read the privacy notice").performClick()
        assertEquals("https://api.roadwise.example/privacy", w.started()!!.dataString)
        (page.withText("I agree to the terms of use and privacy notice") as CheckBox).performClick()
        assertTrue(cont.isEnabled)
        cont.performClick()
        assertTrue("Create your account" in texts(page))
    }

    @Test
    fun createAccount() {
        val email = email()
        val (w, page) = accountStep(signIn = false)
        // The three messages come in order: missing name, malformed address, short password. Each
        // later submit fixes the previous fault and keeps the other fields, so the fourth submit
        // passes.
        page.submit("Create account", "Email address" to email, "Password (8 or more characters)" to "secret123")
        assertEquals("Please enter your name.", page.error())
        page.submit("Create account", "Your name" to "Sam Driver", "Email address" to "sam@")
        assertEquals("Please enter a valid email address.", page.error())
        page.submit("Create account", "Email address" to email, "Password (8 or more characters)" to "short")
        assertEquals("Your password needs at least 8 characters.", page.error())
        page.submit("Create account", "Password (8 or more characters)" to "secret123")
        // Success finishes the welcome screen and starts MainActivity. The stored name shows that
        // the sign-up answer was kept in preferences.
        until { w.isFinishing }
        assertEquals(MainActivity::class.java.name, w.started()!!.component!!.className)
        assertEquals("Sam Driver", Auth(context).name)

        // After signing out, a second account with the same address must be refused, even with a
        // different name and password.
        Auth(context).signOut()
        val (_, again) = accountStep(signIn = false)
        again.submit("Create account", "Your name" to "Sam", "Email address" to email, "Password (8 or more characters)" to "other1234")
        assertEquals("An account with that email address already exists. Sign in instead.", again.error())
    }

    @Test
    fun signInAndForgotPassword() {
        val email = email()
        // The account is made straight through Auth and then signed out, so the screen opens
        // signed out with an account already on record.
        Auth(context).signUp("Kim", email, "", "secret123", false)
        Auth(context).signOut()
        val (w, page) = accountStep(signIn = true)
        // While the email field is still empty, the reset link only shows a prompt.
        page.withText("Forgot your password?").performClick()
        assertEquals("Type your email address above first.", page.error())
        page.submit("Forgot your password?", "Email address" to email)
        // This waits for the prompt to be replaced, since the reset answer may arrive after the
        // click.
        until { page.error() != "Type your email address above first." }
        assertEquals("We've emailed a link to reset your password to $email.", page.error())
        // A wrong password leaves the welcome screen open. Only the right one finishes it and
        // stores a token, which signedIn checks.
        page.submit("Sign in", "Password" to "wrong-one")
        until { page.error().startsWith("That password") }
        assertFalse(w.isFinishing)
        page.submit("Sign in", "Password" to "secret123")
        until { w.isFinishing }
        assertTrue(Auth(context).signedIn)
    }

    /**
     * This launches the launcher while signed in and clicks menu item 5. The dialog that opens is
     * then the latest AlertDialog.
     */
    private fun openAccount(): Pair<Activity, AlertDialog> {
        val main = start()
        shadowOf(main).clickMenuItem(5)
        return main to ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun accountDialog() {
        val email = email()
        Auth(context).signUp("Lee", email, "07700900000", "secret123", false)
        // These are var so that later calls to openAccount() can replace both the activity and the
        // dialog.
        var (main, dialog) = openAccount()
        val box = dialog.findViewById<View>(android.R.id.custom)
        assertTrue("Lee\n$email" in texts(box))
        // The dialog's one checkbox starts unticked because signUp passed false. Ticking it and
        // saving must set marketing to true; the Auth setter sends the change before storing it.
        box.allViews().filterIsInstance<CheckBox>().single().performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { ShadowToast.getTextOfLatestToast() == "Saved" }
        assertTrue(Auth(context).marketing)

        openAccount().let { main = it.first; dialog = it.second }
        // The neutral button signs out. MainActivity finishes and starts WelcomeActivity, and the
        // test waits for the stored token to be cleared.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        until { main.isFinishing }
        assertEquals(WelcomeActivity::class.java.name, main.started()!!.component!!.className)
        until { !Auth(context).signedIn }

        // After signing back in, the loop tries deletion first with a wrong password, which must
        // keep the account, and then with the right one. Each round opens a fresh dialog and waits
        // for the confirmation dialog that replaces it.
        Auth(context).signIn(email, "secret123", false)
        for ((password, toast) in listOf("wrong-one" to "That password isn't right, so your account was not deleted.",
                "secret123" to "Your account has been deleted")) {
            openAccount().let { main = it.first; dialog = it.second }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            until { ShadowAlertDialog.getLatestAlertDialog() != dialog }
            val confirm = ShadowAlertDialog.getLatestAlertDialog()
            // The confirmation dialog holds a single password field; single() fails if there are
            // none or several.
            confirm.findViewById<View>(android.R.id.custom).allViews().filterIsInstance<EditText>().single().setText(password)
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            until { ShadowToast.getTextOfLatestToast() == toast }
        }
        // main is the activity from the last round, so its started intent shows that deletion sent
        // the user back to Welcome.
        assertEquals(WelcomeActivity::class.java.name, main.started()!!.component!!.className)
        // runCatching turns the expected Problem into a value. Signing in after deletion must fail
        // with the no-account message.
        val gone = runCatching { Auth(context).signIn(email, "secret123", false) }.exceptionOrNull()
        assertEquals("There's no account with that email address.", gone?.message)
    }
}
