package life.furrer.nine.core.ui

/**
 * The launcher text roles, each with a size and color applied by [applyRole].
 * Selection is shown by underline (see [applyRowSelectionStyle]).
 */
enum class TextRole {
    /** Launcher/app name (24 sp, white). */
    TITLE,

    /** A selectable list row (16 sp, dim gray). */
    ROW,

    /** Secondary detail under a row (13 sp, dim gray). */
    META,

    /** Section-divider headers (11 sp, dim gray, caps tracking). */
    SECTION,

    /** "nothing here" / filtered-empty guidance (11 sp, dark gray). */
    HINT,
}
