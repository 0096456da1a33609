/*
 * Lazily yields the initializer's value, then step applied to each previous element, stopping at
 * the first null; every iterator call restarts from the initializer.
 */
package app.sequence

internal class GeneratorSequence<T : Any>(
    private val initializer: () -> T?,
    private val step: (T) -> T?,
) : Sequence<T> {
    override fun iterator(): Iterator<T> = object : Iterator<T> {
        private var state = -2 // -2 = not initialized, -1 = advancing, 0 = done, 1 = has value
        private var value: T? = null

        fun advance() {
            value = if (state == -2) initializer() else step(value!!)
            // A null from either function ends the sequence for good, since state 0 is never
            // advanced again.
            state = if (value == null) 0 else 1
        }

        override fun hasNext(): Boolean {
            if (state < 0) {
                advance()
            }
            return state == 1
        }

        override fun next(): T {
            if (state < 0) {
                advance()
            }
            if (state == 0) {
                throw NoSuchElementException()
            }
            val current = value!!
            // Marks the element as consumed but keeps it in value, because the next advance passes
            // it to step.
            state = -1
            return current
        }
    }
}
