/*
 * Repeats an iterable's elements endlessly as a lazy sequence; an empty iterable loops forever
 * without yielding.
 */
package xyz.ralrilia.regulib

fun <T> Iterable<T>.asLoopingSequence(): Sequence<T> = sequence {
    val iterable = this@asLoopingSequence
    while (true) {
        yieldAll(iterable)
    }
}
