package uk.cyvirel.seclosures

/** Strip colours for closure rows. */
object Colours {
    const val RED = 0xFFE53935.toInt()      // in force
    const val AMBER = 0xFFFB8C00.toInt()    // not yet in force
    const val BLUE = 0xFF5C6BC0.toInt()     // long scheme
    const val GREY = 0xFF78909C.toInt()     // lane / other

    fun strip(c: Closure, now: Long): Int = when {
        // The order matters: lane and other rows stay grey even when in force, and in force
        // outranks long scheme.
        c.kind == Kind.LANE || c.kind == Kind.OTHER -> GREY
        c.inForce(now) -> RED
        c.longScheme -> BLUE
        else -> AMBER
    }
}
