package f3

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test

class CollectionToArrayTest {
    // A collection whose size says one thing while its iterator yields the given elements.
    private fun sized(size: Int, vararg elements: Any?) = object : AbstractCollection<Any?>() {
        override val size = size
        override fun iterator() = elements.iterator()
    }

    @Test
    fun copiesIntoANewArray() {
        assertSame(CollectionToArray.EMPTY, CollectionToArray.toArray(emptyList<Any>()))
        assertSame(CollectionToArray.EMPTY, CollectionToArray.toArray(sized(2)))
        assertArrayEquals(arrayOf<Any?>(1, 2, 3), CollectionToArray.toArray(sized(3, 1, 2, 3)))
        assertArrayEquals(arrayOf<Any?>(1, 2), CollectionToArray.toArray(sized(3, 1, 2)))
        assertArrayEquals(arrayOf<Any?>(1, 2, 3, 4, 5), CollectionToArray.toArray(sized(2, 1, 2, 3, 4, 5)))
    }

    @Test
    fun copiesIntoTheCallersArrayWhenItFits() {
        val empty = arrayOf<Any?>("x", "y")
        assertSame(empty, CollectionToArray.toArray(emptyList<Any>(), empty))
        assertArrayEquals(arrayOf<Any?>(null, "y"), empty)
        assertArrayEquals(arrayOf<Any?>(null, "y"), CollectionToArray.toArray(sized(1), arrayOf("x", "y")))

        val longer = arrayOf<Any?>("x", "x", "x", "x")
        assertSame(longer, CollectionToArray.toArray(sized(2, 1, 2), longer))
        assertArrayEquals(arrayOf<Any?>(1, 2, null, "x"), longer)

        val exact = arrayOfNulls<Any?>(2)
        assertSame(exact, CollectionToArray.toArray(sized(2, 1, 2), exact))
        assertArrayEquals(arrayOf<Any?>(1, 2), exact)

        // Fewer than the size: the caller's array still takes them, ended by a null.
        val fewer = arrayOf<Any?>("x", "x", "x")
        assertSame(fewer, CollectionToArray.toArray(sized(3, 1), fewer))
        assertArrayEquals(arrayOf<Any?>(1, null, "x"), fewer)
    }

    @Test
    fun makesANewArrayWhenTheCallersIsTooShort() {
        val short = arrayOf<String?>("x")
        @Suppress("UNCHECKED_CAST")
        val copy = CollectionToArray.toArray(sized(3, "a", "b", "c"), short as Array<Any?>)
        assertNotSame(short, copy)
        assertArrayEquals(arrayOf("a", "b", "c"), copy)
        assertSame(String::class.java, copy.javaClass.componentType)
        assertArrayEquals(arrayOf<Any?>("a", "b"), CollectionToArray.toArray(sized(3, "a", "b"), arrayOfNulls(1)))
        // More than the size, even in an array that fitted the size.
        val exact = arrayOfNulls<Any?>(2)
        val grown = CollectionToArray.toArray(sized(2, 1, 2, 3), exact)
        assertNotSame(exact, grown)
        assertArrayEquals(arrayOf<Any?>(1, 2, 3), grown)
    }
}
