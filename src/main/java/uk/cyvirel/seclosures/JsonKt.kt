@file:JvmName("JsonKt")

package uk.cyvirel.seclosures

/** Traversal helpers for the loosely-typed tree [Json] returns. */
@Suppress("UNCHECKED_CAST")
fun Any?.obj(): Map<String, Any?> = this as? Map<String, Any?> ?: emptyMap()

/**
 * A null or wrong type yields an empty collection, so lookups can be chained without null checks.
 */
@Suppress("UNCHECKED_CAST")
fun Any?.list(): List<Any?> = this as? List<Any?> ?: emptyList()

fun Any?.str(): String? = this as? String
