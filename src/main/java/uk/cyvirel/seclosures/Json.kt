/*
 * Parses JSON text by recursive descent, with every method sharing one cursor i over the same
 * string. Each method starts with i on the first character of its construct and leaves it just
 * past the end. parse skips leading whitespace and reads one value. Errors are raised as
 * IllegalArgumentException with the offset. The extension functions at the end pull values out of
 * the tree, giving an empty map, an empty list or null when the type does not match.
 */
package uk.cyvirel.seclosures

/**
 * The smallest JSON parser that will do.
 *
 * Returns plain Java types: objects become LinkedHashMap, arrays become
 * ArrayList, numbers become Double, everything else is itself.
 */
object Json {

    fun parse(text: String): Any? = Parser(text).run {
        ws()
        value()
    }

    private class Parser(val s: String) {
        var i = 0

        fun ws() {
            while (i < s.length && s[i].isWhitespace()) i++
        }

        fun value(): Any? {
            ws()
            require(i < s.length) { "Unexpected end of JSON" }
            // The first character picks the construct. A minus sign or a digit starts a number.
            return when (s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> lit("true", true)
                'f' -> lit("false", false)
                'n' -> lit("null", null)
                '-' -> num()
                else -> if (s[i].isDigit()) num() else throw IllegalArgumentException("Bad JSON at $i")
            }
        }

        /**
         * The whole word must match at i, so "tru" or "nul" fails rather than being read in part.
         */
        fun lit(word: String, v: Any?): Any? {
            require(s.startsWith(word, i)) { "Bad JSON at $i" }
            i += word.length
            return v
        }

        fun num(): Double {
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            return s.substring(start, i).toDouble()
        }

        fun str(): String {
            // Steps over the opening quote. The post-increment on the next reads means an escape
            // letter is read from the character after the backslash.
            i++
            val sb = StringBuilder()
            while (i < s.length) {
                val c = s[i++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> when (val e = s[i++]) {
                        'n' -> sb.append('\n')
                        't' -> sb.append('\t')
                        'r' -> sb.append('\r')
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000C')
                        'u' -> {
                            sb.append(s.substring(i, i + 4).toInt(16).toChar())
                            i += 4
                        }
                        else -> sb.append(e)
                    }
                    else -> sb.append(c)
                }
            }
            throw IllegalArgumentException("Unterminated string")
        }

        fun obj(): Map<String, Any?> {
            i++
            val m = LinkedHashMap<String, Any?>()
            ws()
            // An empty object is handled before the loop, which expects a key.
            if (s[i] == '}') { i++; return m }
            while (true) {
                ws()
                val k = str()
                ws()
                require(s[i] == ':') { "Expected : at $i" }
                i++
                m[k] = value()
                ws()
                // After each member, a comma continues the loop, a closing brace returns the map,
                // and anything else fails.
                when (s[i++]) {
                    ',' -> Unit
                    '}' -> return m
                    else -> throw IllegalArgumentException("Expected , or } at ${i - 1}")
                }
            }
        }

        fun arr(): List<Any?> {
            i++
            val l = ArrayList<Any?>()
            ws()
            // An empty array is handled before the loop, which expects a value.
            if (s[i] == ']') { i++; return l }
            while (true) {
                l.add(value())
                ws()
                when (s[i++]) {
                    ',' -> Unit
                    ']' -> return l
                    else -> throw IllegalArgumentException("Expected , or ] at ${i - 1}")
                }
            }
        }
    }
}

/** Traversal helpers for the loosely-typed tree [Json] returns. */
@Suppress("UNCHECKED_CAST")
fun Any?.obj(): Map<String, Any?> = this as? Map<String, Any?> ?: emptyMap()

/**
 * Any non-list, including null, gives an empty list. Likewise str below gives null for numbers,
 * which parse as Double.
 */
@Suppress("UNCHECKED_CAST")
fun Any?.list(): List<Any?> = this as? List<Any?> ?: emptyList()

fun Any?.str(): String? = this as? String
