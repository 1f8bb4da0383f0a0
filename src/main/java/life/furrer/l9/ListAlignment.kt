/*
 * Lists three horizontal alignment values: left, center and right.
 */
package life.furrer.l9

enum class ListAlignment {
    LEFT,
    CENTER,
    RIGHT,
}
