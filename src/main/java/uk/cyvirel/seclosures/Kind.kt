/*
 * Four plain enum constants with no fields or behaviour.
 */
package uk.cyvirel.seclosures

enum class Kind { FULL, LANE, OTHER, INCIDENT }
