package app.threadcontext

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.ThreadContextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ThreadContextSupportTest {
    // A thread state per key: update sets the element's value and returns the old one.
    class Element(private val name: String, private val value: String) : ThreadContextElement<String?> {
        class Key(val name: String) : CoroutineContext.Key<Element>
        override val key = keys.getOrPut(name) { Key(name) }
        override fun updateThreadContext(context: CoroutineContext): String? = state.put(name, value)
        override fun restoreThreadContext(context: CoroutineContext, oldState: String?) {
            state[name] = oldState
        }
    }

    companion object {
        val keys = mutableMapOf<String, Element.Key>()
        val state = mutableMapOf<String, String?>()
    }

    @Test
    fun noElementIsNothingToUndo() {
        val context = CoroutineName("plain")
        val old = ThreadContextSupport.updateThreadContext(context, null)
        assertSame(ThreadContextSupport.ZERO, old)
        ThreadContextSupport.restoreThreadContext(context, old)
        assertSame(ThreadContextSupport.ZERO, ThreadContextSupport.updateThreadContext(EmptyCoroutineContext, null))
    }

    @Test
    fun oneElementSetsItsStateThenPutsItBack() {
        state.clear()
        state["a"] = "before"
        val context = CoroutineName("one") + Element("a", "inside")
        val old = ThreadContextSupport.updateThreadContext(context, null)
        assertEquals("inside", state["a"])
        ThreadContextSupport.restoreThreadContext(context, old)
        assertEquals("before", state["a"])
    }

    @Test
    fun severalElementsEachSetThenPutBack() {
        state.clear()
        state.putAll(mapOf("a" to "a0", "b" to "b0", "c" to "c0"))
        val context = Element("a", "a1") + CoroutineName("several") + Element("b", "b1") + Element("c", "c1")
        val old = ThreadContextSupport.updateThreadContext(context, null)
        assertEquals(mapOf("a" to "a1", "b" to "b1", "c" to "c1"), state)
        ThreadContextSupport.restoreThreadContext(context, old)
        assertEquals(mapOf("a" to "a0", "b" to "b0", "c" to "c0"), state)
    }

    @Test
    fun aPassedInStateSkipsTheCount() {
        state.clear()
        val only = Element("a", "a1")
        val context = only + Element("b", "b1")
        // Handed the element, only it is updated, though the context holds two.
        val old = ThreadContextSupport.updateThreadContext(context, only)
        assertEquals(mapOf("a" to "a1"), state)
        assertEquals(null, old)
        // Handed the count, each element is saved in its slot and put back.
        val saved = ThreadContextSupport.updateThreadContext(context, 2)
        assertEquals(mapOf("a" to "a1", "b" to "b1"), state)
        ThreadContextSupport.restoreThreadContext(context, saved)
        assertEquals(mapOf("a" to "a1", "b" to null), state)
    }
}
