/*
 * Builds a two-step onboarding screen entirely in code inside one reused vertical layout, and
 * wipes and refills that layout whenever the step or mode changes. The terms step must be accepted
 * before the account step opens, and the marketing choice made there is carried into the account
 * step. The account step validates the form on the UI thread, then calls Auth on a background
 * thread and posts the result back with runOnUiThread. A successful sign-up or sign-in replaces
 * this task with MainActivity.
 */
package uk.cyvirel.seclosures

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * WelcomeActivity is the very first screen a new user sees. It explains the app and
 * its safety warnings (plus where the terms and privacy notice live), asks the user
 * to confirm they have read and agree to them, and then collects the Roadwise
 * account: name, email, a password (to sign in later on any phone) and an optional
 * mobile, or signs in to an existing account.
 *
 * It's two steps on one screen: terms, then the account form.
 */
class WelcomeActivity : Activity() {

    /**
     * Shared ARGB colours: BG fills the scroll view, INK and MUTED colour text, and NAVY_BTN fills
     * the primary button and tints the checkboxes.
     */
    companion object {
        private const val BG = 0xFFF6F7F9.toInt()
        private const val INK = 0xFF1D2330.toInt()
        private const val MUTED = 0xFF5D6577.toInt()
        private const val NAVY_BTN = 0xFF14213D.toInt()
    }

    private lateinit var auth: Auth
    private var creating = true      // create-account vs sign-in mode
    private var marketing = false    // opt-in to Roadwise + Lanecraft Nav email news/offers
    /**
     * Set for the length of an in-flight sign-up or sign-in, so further taps on the button are
     * ignored until the result arrives.
     */
    private var busy = false
    /**
     * The single container that every step rebuilds; it is only valid after onCreate assigns it.
     */
    private lateinit var page: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        auth = Auth(this)
        Brand.apply(this, "Live closures · by Lanecraft")

        page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(18), dp(22), dp(28))
        }
        // isFillViewport lets the content stretch to the full screen height even when it is
        // shorter than the screen.
        val scroll = ScrollView(this).apply {
            setBackgroundColor(BG)
            isFillViewport = true
            addView(page)
        }
        setContentView(scroll)
        // Always starts on the terms step, even when a saved state is passed in, because creating
        // and marketing are plain fields and are not restored.
        showTerms()
    }

    // ---- Step 1: terms ---------------------------------------------------

    private fun showTerms() {
        // Clearing first is what lets this step be re-entered from the account step's back link
        // without duplicating views.
        page.removeAllViews()
        page.addView(heading("Before you start"))
        page.addView(
            text(
                "Roadwise shows live road closures, incidents and roadworks from " +
                    "National Highways, and warns you about the ones near you.",
            ),
        )

        page.addView(
            card(
                "You're responsible for your driving. Always follow road signs, police and traffic officers.",
                "Closures can change without warning, and our information can be late or wrong. An alert might not arrive.",
                "Diversions are shown as published — check heights, weights and widths for your vehicle yourself.",
                "Don't use your phone while driving. Check before you set off or when safely parked.",
            ),
        )

        // Links to the full documents.
        page.addView(link("Read the full terms of use") { open("https://api.roadwise.example/terms") })
        page.addView(link("Read the privacy notice") { open("https://api.roadwise.example/privacy") })

        val agree = check("I agree to the terms of use and privacy notice")
        // Marketing opt-in is optional and separate from agreeing to the terms.
        val market = check("Email me news and offers from Roadwise and Lanecraft Nav (optional — change any time)")
        // Restores the earlier choice when the user comes back from the account step.
        market.isChecked = marketing
        page.addView(agree)
        page.addView(market)

        // Continue starts disabled and dimmed to 0.45 alpha, and only the agree checkbox changes
        // that.
        val cont = primary("Continue").apply { isEnabled = false; alpha = 0.45f }
        agree.setOnCheckedChangeListener { _, on -> cont.isEnabled = on; cont.alpha = if (on) 1f else 0.45f }
        // The marketing checkbox is read only on Continue, so toggling it without continuing has
        // no effect.
        cont.setOnClickListener { marketing = market.isChecked; showAccount() }
        page.addView(cont)
    }

    // ---- Step 2: the account ---------------------------------------------

    private fun showAccount() {
        page.removeAllViews()
        page.addView(heading(if (creating) "Create your account" else "Sign in"))
        page.addView(
            text(
                if (creating)
                    "One account, used on any phone. We'll only email you about your account" +
                        if (marketing) ", plus the news and offers you asked for." else "."
                else
                    "Use the email and password for your Roadwise account.",
            ),
        )

        // All four fields are built in both modes, but name and phone are added only when
        // creating. In sign-in mode they stay empty and unseen, and the read of n below gives an
        // empty string that is never checked.
        val name = field(
            "Your name",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS,
        )
        val email = field("Email address", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val phone = field("Mobile number (optional)", InputType.TYPE_CLASS_PHONE)
        val password = field(
            if (creating) "Password (8 or more characters)" else "Password",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
        ).apply { imeOptions = EditorInfo.IME_ACTION_DONE }
        if (creating) page.addView(name)
        page.addView(email)
        if (creating) page.addView(phone)
        page.addView(password)

        // One error line serves validation messages, Auth failures and password-reset replies. It
        // stays hidden until there is something to show.
        val err = TextView(this).apply {
            setTextColor(0xFFB42318.toInt())
            textSize = 15f
            setPadding(0, dp(10), 0, 0)
            visibility = View.GONE
        }
        page.addView(err)

        val cta = primary(if (creating) "Create account" else "Sign in")
        cta.setOnClickListener {
            // Guards against double submission while a request is running.
            if (busy) return@setOnClickListener
            val e = email.text.toString().trim()
            val p = password.text.toString()
            val n = name.text.toString().trim()
            val problem = when {
                creating && n.isEmpty() -> "Please enter your name."
                !Patterns.EMAIL_ADDRESS.matcher(e).matches() -> "Please enter a valid email address."
                creating && p.length < 8 -> "Your password needs at least 8 characters."
                p.isEmpty() -> "Please enter your password."
                else -> null
            }
            if (problem != null) {
                err.text = problem
                err.visibility = View.VISIBLE
                return@setOnClickListener
            }
            // Leaves the button enabled and only relabels it, so the busy flag is what actually
            // stops repeats.
            busy = true
            cta.text = "Please wait…"
            err.visibility = View.GONE
            // An empty phone is passed to signUp as an empty string.
            val ph = phone.text.toString().trim()
            // The Auth calls run off the main thread, and the result is reduced to null on success
            // or the Problem's message on failure.
            Thread {
                val error = try {
                    if (creating) auth.signUp(n, e, ph, p, marketing) else auth.signIn(e, p, marketing)
                    null
                } catch (x: Auth.Problem) {
                    x.message
                }
                // The UI is updated and busy is cleared back on the main thread. On failure the
                // button label is restored from the current mode.
                runOnUiThread {
                    busy = false
                    if (error == null) {
                        done()
                    } else {
                        err.text = error
                        err.visibility = View.VISIBLE
                        cta.text = if (creating) "Create account" else "Sign in"
                    }
                }
            }.start()
        }
        page.addView(cta)

        page.addView(
            link(if (creating) "Already have an account? Sign in" else "New to Roadwise? Create an account") {
                // Flipping the mode rebuilds the whole step, so any typed text is lost.
                creating = !creating
                showAccount()
            },
        )
        if (!creating) {
            // Only offered in sign-in mode. It reuses whatever is in the email field and needs a
            // valid address before calling Auth.
            page.addView(link("Forgot your password?") {
                val e = email.text.toString().trim()
                if (!Patterns.EMAIL_ADDRESS.matcher(e).matches()) {
                    err.text = "Type your email address above first."
                    err.visibility = View.VISIBLE
                    return@link
                }
                // Whatever resetPassword returns, or the Problem message, is shown in the shared
                // error line. This call does not set busy.
                Thread {
                    val msg = try { auth.resetPassword(e) } catch (x: Auth.Problem) { x.message }
                    runOnUiThread { err.text = msg; err.visibility = View.VISIBLE }
                }.start()
            })
        }
        // Going back keeps creating and marketing, so the same mode is shown on the next Continue.
        page.addView(link("‹ Back to the terms") { showTerms() })
    }

    /**
     * The NEW_TASK and CLEAR_TASK flags drop this activity and anything under it, so Back from
     * MainActivity does not return to onboarding.
     */
    private fun done() {
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
        finish()
    }

    /**
     * If no app can handle the link, the exception is caught and the tap does nothing.
     */
    private fun open(url: String) { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Exception) { } }

    // ---- Small view helpers ----------------------------------------------

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Large title at the top of each step, with a little space below.
     */
    private fun heading(s: String) = TextView(this).apply {
        text = s; setTextColor(INK); textSize = 26f; typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
        setPadding(0, 0, 0, dp(8))
    }

    /**
     * Muted body paragraph with 1.15 line spacing.
     */
    private fun text(s: String) = TextView(this).apply {
        text = s; setTextColor(MUTED); textSize = 16f; setLineSpacing(0f, 1.15f)
        setPadding(0, 0, 0, dp(12))
    }

    /**
     * A rounded, outlined white box that puts its bullets one under another. Its bottom margin
     * separates it from the links below.
     */
    private fun card(vararg bullets: String): LinearLayout {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(0xFFFFFFFF.toInt()); cornerRadius = dp(14).toFloat()
                setStroke(dp(1), 0xFFE3E6EC.toInt())
            }
            setPadding(dp(16), dp(10), dp(16), dp(10))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(12) }
        }
        // One row per argument, so the number of bullets equals the number of strings passed.
        for (b in bullets) box.addView(bullet(b))
        return box
    }

    /**
     * A row with a small rounded square marker beside its text. The 8dp top margin on the marker
     * lines it up with the first line of text.
     */
    private fun bullet(s: String) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, dp(7), 0, dp(7))
        addView(View(context).apply {
            background = GradientDrawable().apply { setColor(0xFFFF6D00.toInt()); cornerRadius = dp(4).toFloat() }
            layoutParams = LinearLayout.LayoutParams(dp(8), dp(8)).apply { topMargin = dp(8); rightMargin = dp(12) }
        })
        addView(TextView(context).apply { text = s; setTextColor(INK); textSize = 15.5f })
    }

    /**
     * Checkbox with the shared text style and a NAVY_BTN-tinted box.
     */
    private fun check(s: String) = CheckBox(this).apply {
        text = s; setTextColor(INK); textSize = 15.5f
        buttonTintList = ColorStateList.valueOf(NAVY_BTN)
        setPadding(dp(6), dp(10), 0, dp(10))
    }

    /**
     * Single-line outlined input. The caller passes the InputType flags, which set the keyboard
     * and masking. The 10dp top margin spaces stacked fields.
     */
    private fun field(hint: String, type: Int) = EditText(this).apply {
        setHint(hint); inputType = type; setSingleLine(); setTextColor(INK); setHintTextColor(0xFF8A93A6.toInt()); textSize = 17f
        background = GradientDrawable().apply {
            setColor(0xFFFFFFFF.toInt()); cornerRadius = dp(10).toFloat()
            setStroke(dp(1), 0xFFC8CCD6.toInt())
        }
        setPadding(dp(14), dp(14), dp(14), dp(14))
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(10) }
    }

    /**
     * Full-width button 54dp tall. isAllCaps is off so labels keep their case.
     */
    private fun primary(s: String) = Button(this).apply {
        text = s; isAllCaps = false; setTextColor(0xFFFFFFFF.toInt()); textSize = 17f
        typeface = Typeface.DEFAULT_BOLD
        background = GradientDrawable().apply { setColor(NAVY_BTN); cornerRadius = dp(12).toFloat() }
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(54),
        ).apply { topMargin = dp(18) }
    }

    /**
     * Text styled as a link that runs the given action on tap. The action can rebuild the page, as
     * the mode toggle and back links do.
     */
    private fun link(s: String, onTap: () -> Unit) = TextView(this).apply {
        text = s; setTextColor(0xFF1A55C7.toInt()); textSize = 15.5f; gravity = Gravity.START
        setPadding(0, dp(14), 0, dp(4))
        setOnClickListener { onTap() }
    }
}
