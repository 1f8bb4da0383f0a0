/*
 * Pairs a key sequence with the help text shown for it.
 */
package life.furrer.nine.core

data class KeyHelp(val keys: String, val description: String)
