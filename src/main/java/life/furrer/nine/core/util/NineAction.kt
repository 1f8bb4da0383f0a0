package life.furrer.nine.core.util

/** An action produced by a hardware key press. */
sealed interface NineAction {
    data object Left : NineAction
    data object Right : NineAction
    data object Up : NineAction
    data object Down : NineAction
    data object Select : NineAction
    data object Back : NineAction
    data object Star : NineAction
    data object Hash : NineAction
    /**
     * When built by KeyRouter, n is 0–9, taken from the key's number character.
     */
    data class Digit(val n: Int) : NineAction
}
