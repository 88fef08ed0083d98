// Stand-in for the MapLibre Android SDK (a native renderer that cannot run on a JVM): only the
// members the app calls. It draws nothing; it keeps what the app puts on the map so it can be read back.
package org.maplibre.android.style.expressions

class Expression(val operator: String, vararg val arguments: Any) {

    companion object {
        @JvmStatic fun get(key: String) = Expression("get", key)
        @JvmStatic fun color(color: Int) = Expression("to-color", String.format("#%08X", color))
        @JvmStatic fun switchCase(vararg input: Expression) = Expression("case", *input)
    }
}
