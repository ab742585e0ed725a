/*
 * Runs the thread-context hooks of every ThreadContextElement in a coroutine context, saving each
 * element's thread state and later restoring it. updateThreadContext first counts these elements
 * with a fold. If there are none, it returns the ZERO marker. If there is exactly one, that
 * element is called directly and its own state is returned. If there are two or more, their states
 * are saved into a ThreadState array in fold order. restoreThreadContext must receive the value
 * updateThreadContext returned for the same context, because it chooses its branch from that
 * value's type.
 */
package app.threadcontext

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

object ThreadContextSupport {
    val ZERO = Object()

    fun updateThreadContext(context: CoroutineContext, oldState: Any?): Any? {
        // A non-null oldState is reused as the count or single element, which skips the counting
        // fold: one element yields that element, and three elements yield 3.
        val countOrElement = oldState ?: context.fold(0, CountingFolder)
        return when {
            countOrElement == 0 -> ZERO
            countOrElement is Int -> context.fold(ThreadState(context, countOrElement), ContextSaver)
            else -> (countOrElement as ThreadContextElement<Any?>).updateThreadContext(context)
        }
    }

    fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
        when {
            // ZERO means no element was updated, so there is nothing to restore.
            oldState === ZERO -> return
            oldState is ThreadState -> {
                oldState.i = 0 // reset to the first element
                context.fold(oldState, ContextRestorer)
            }
            else -> {
                // The single-element case kept no reference to the element, so the first
                // ThreadContextElement in fold order is found again and given its own saved state.
                val element = context.fold(null, ElementFinder) as ThreadContextElement<Any?>
                element.restoreThreadContext(context, oldState)
            }
        }
    }

    private class ThreadState(
        val context: CoroutineContext,
        n: Int,
    ) {
        /**
         * There is one slot per counted element, and n comes from the count produced by
         * CountingFolder.
         */
        val elements = arrayOfNulls<Any>(n)
        var i = 0 // index of the next element to save or restore
    }

    private object ElementFinder : Function2<Any?, CoroutineContext.Element, Any?> {
        override fun invoke(result: Any?, element: CoroutineContext.Element): Any? =
            result ?: (element as? ThreadContextElement<*>)
    }

    private object CountingFolder : Function2<Any?, CoroutineContext.Element, Any?> {
        override fun invoke(result: Any?, element: CoroutineContext.Element): Any? {
            // Starting from 0, the first element replaces the 0, the second turns that element
            // into 2, and each further element adds 1.
            if (element !is ThreadContextElement<*>) return result
            // a single element stands for itself, further ones are counted
            val size = result as? Int ?: 1
            return if (size == 0) element else size + 1
        }
    }

    private object ContextSaver : Function2<Any?, CoroutineContext.Element, Any?> {
        override fun invoke(result: Any?, element: CoroutineContext.Element): Any? =
            with(result as ThreadState) {
                when (element) {
                    is ThreadContextElement<*> -> {
                        val savedState = (element as ThreadContextElement<Any?>)
                            .updateThreadContext(context)
                        // Slots are filled in fold order, and ContextRestorer relies on that order
                        // to pair each element with its saved state.
                        elements[i++] = savedState
                    }
                    else -> Unit
                }
                result
            }
    }

    private object ContextRestorer : Function2<Any?, CoroutineContext.Element, Any?> {
        override fun invoke(result: Any?, element: CoroutineContext.Element): Any? =
            with(result as ThreadState) {
                when (element) {
                    is ThreadContextElement<*> -> {
                        (element as ThreadContextElement<Any?>).restoreThreadContext(context, elements[i++])
                    }
                    else -> Unit
                }

                result
            }
    }
}
