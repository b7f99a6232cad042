/*
 * The three scroll commands and their argument records. AppUtils.receiveCommand, as the tests
 * show, turns JavaScript arrays into these records.
 */
package scrolling

/**
 * A scroll view manager that carries out JavaScript's scroll commands on its view [T].
 */
interface ScrollCommandTarget<T> {
    fun scrollTo(view: T, args: ScrollToArgs)

    fun scrollToEnd(view: T, args: ScrollToEndArgs)

    fun flashScrollIndicators(view: T)
}

/** Scroll to ([x], [y]) pixels. */
data class ScrollToArgs(val x: Int, val y: Int, val animated: Boolean)

data class ScrollToEndArgs(val animated: Boolean)
