/*
 * Keeps a dark/light flag in the "settings" shared preferences, dark when unset, and derives the
 * palette and map style URL from it. Each call reads the preferences afresh. paint walks a view
 * tree only in light mode, replacing dark-grey backgrounds and adjusting text colours. toggle only
 * flips the stored flag, so views that were already painted keep their colours.
 */
package uk.cyvirel.seclosures

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

/** Appearance: dark/light setting, palettes and map style. */
object Look {

    const val MAP_DARK = "https://tiles.openfreemap.org/styles/dark"
    const val MAP_LIGHT = "https://tiles.openfreemap.org/styles/liberty"

    data class Palette(
        val bg: Int,
        val card: Int,
        val text: Int,
        val sub: Int,
        val divider: Int,
        val alert: Int,
    )

    val DARK = Palette(0xFF202124.toInt(), 0xFF2B2C30.toInt(), 0xFFFFFFFF.toInt(), 0xFFB0BEC5.toInt(), 0x33FFFFFF, 0xFF6B1D1D.toInt())
    val LIGHT = Palette(0xFFFFFFFF.toInt(), 0xFFF1F3F5.toInt(), 0xFF111418.toInt(), 0xFF455A64.toInt(), 0x22000000, 0xFFFFD6D6.toInt())

    private fun prefs(c: Context) = c.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun isDark(c: Context): Boolean = prefs(c).getBoolean("dark", true)

    /**
     * Reads the current value and stores its inverse. apply updates the in-memory value at once
     * and writes to disk in the background.
     */
    fun toggle(c: Context) = prefs(c).edit().putBoolean("dark", !isDark(c)).apply()

    fun palette(c: Context): Palette = if (isDark(c)) DARK else LIGHT

    fun mapStyle(c: Context): String = if (isDark(c)) MAP_DARK else MAP_LIGHT

    /**
     * The screens are authored in dark greys; in light mode they are recoloured
     * in place. Views tagged "keep" (and their children) keep their text colours.
     */
    fun paint(root: View, c: Context) {
        if (isDark(c)) return
        recolour(root, LIGHT)
    }

    private fun recolour(v: View, p: Palette) {
        // Only plain ColorDrawable backgrounds are considered, and other drawables are left
        // untouched.
        val bg = (v.background as? ColorDrawable)?.color
        if (bg != null && isDarkGrey(bg)) {
            // Exactly DARK.bg becomes the page background, and any other dark grey becomes the
            // card colour.
            v.setBackgroundColor(if (bg == DARK.bg) p.bg else p.card)
        }

        // This check comes after the background step. A "keep" view still gets its own background
        // recoloured, but its text and all its children, backgrounds included, are skipped.
        if (v.tag == "keep") return

        // Plain Buttons keep their text colour, but CompoundButton subclasses such as checkboxes
        // and switches are recoloured.
        if (v is TextView && (v !is Button || v is CompoundButton)) {
            v.setTextColor(lighten(v.currentTextColor, p))
            if (v is EditText) v.setHintTextColor(0xFF90A4AE.toInt())
            // This fixed colour is set after lighten, so it overrides the result for this one
            // view.
            if (v.id == R.id.detail_diversion) v.setTextColor(0xFF7A5200.toInt())
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) recolour(v.getChildAt(i), p)
    }

    private fun isDarkGrey(c: Int): Boolean {
        val hsv = FloatArray(3)
        Color.colorToHSV(c, hsv)
        // A colour counts as dark grey only if alpha is above 200, saturation below 0.2 and value
        // below 0.3. A background with value 0.5 is left alone.
        return Color.alpha(c) > 200 && hsv[1] < 0.2f && hsv[2] < 0.3f
    }

    /**
     * Near-white text becomes the palette's text colour, other greys its sub
     * colour; coloured text is darkened and made more saturated.
     */
    private fun lighten(c: Int, p: Palette): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(c, hsv)
        // White text (s 0, v 1) maps to p.text and mid grey (s 0, v 0.6) to p.sub. A colour with s
        // 0.5, v 1 becomes s 0.65, v 0.55, with saturation capped at 1.
        if (hsv[1] < 0.25f && hsv[2] > 0.9f) return p.text
        if (hsv[1] < 0.25f) return p.sub
        hsv[2] *= 0.55f
        hsv[1] = (hsv[1] * 1.3f).coerceAtMost(1f)
        return Color.HSVToColor(hsv)
    }
}
