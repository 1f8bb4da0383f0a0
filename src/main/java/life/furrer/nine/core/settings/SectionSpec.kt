package life.furrer.nine.core.settings

/** A titled group of settings rows. */
internal class SectionSpec(val title: String, val rows: List<RowSpec>)
