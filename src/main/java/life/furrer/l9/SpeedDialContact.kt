/*
 * Pairs a speed-dial contact's shown name with the number to dial.
 */
package life.furrer.l9

data class SpeedDialContact(val name: String, val phoneNumber: String)
