package f3

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test

class B2Test {
    // A collection whose size says one thing while its iterator yields the given elements.
    private fun sized(size: Int, vararg elements: Any?) = object : AbstractCollection<Any?>() {
        override val size = size
        override fun iterator() = elements.iterator()
    }

    @Test
    fun aCopiesIntoANewArray() {
        assertSame(b_2.a, b_2.a(emptyList<Any>()))
        assertSame(b_2.a, b_2.a(sized(2)))
        assertArrayEquals(arrayOf<Any?>(1, 2, 3), b_2.a(sized(3, 1, 2, 3)))
        assertArrayEquals(arrayOf<Any?>(1, 2), b_2.a(sized(3, 1, 2)))
        assertArrayEquals(arrayOf<Any?>(1, 2, 3, 4, 5), b_2.a(sized(2, 1, 2, 3, 4, 5)))
    }

    @Test
    fun bCopiesIntoTheCallersArrayWhenItFits() {
        val empty = arrayOf<Any?>("x", "y")
        assertSame(empty, b_2.b(emptyList<Any>(), empty))
        assertArrayEquals(arrayOf<Any?>(null, "y"), empty)
        assertArrayEquals(arrayOf<Any?>(null, "y"), b_2.b(sized(1), arrayOf("x", "y")))

        val longer = arrayOf<Any?>("x", "x", "x", "x")
        assertSame(longer, b_2.b(sized(2, 1, 2), longer))
        assertArrayEquals(arrayOf<Any?>(1, 2, null, "x"), longer)

        val exact = arrayOfNulls<Any?>(2)
        assertSame(exact, b_2.b(sized(2, 1, 2), exact))
        assertArrayEquals(arrayOf<Any?>(1, 2), exact)

        // Fewer than the size: the caller's array still takes them, ended by a null.
        val fewer = arrayOf<Any?>("x", "x", "x")
        assertSame(fewer, b_2.b(sized(3, 1), fewer))
        assertArrayEquals(arrayOf<Any?>(1, null, "x"), fewer)
    }

    @Test
    fun bMakesANewArrayWhenTheCallersIsTooShort() {
        val short = arrayOf<String?>("x")
        @Suppress("UNCHECKED_CAST")
        val copy = b_2.b(sized(3, "a", "b", "c"), short as Array<Any?>)
        assertNotSame(short, copy)
        assertArrayEquals(arrayOf("a", "b", "c"), copy)
        assertSame(String::class.java, copy.javaClass.componentType)
        assertArrayEquals(arrayOf<Any?>("a", "b"), b_2.b(sized(3, "a", "b"), arrayOfNulls(1)))
        // More than the size, even in an array that fitted the size.
        val exact = arrayOfNulls<Any?>(2)
        val grown = b_2.b(sized(2, 1, 2, 3), exact)
        assertNotSame(exact, grown)
        assertArrayEquals(arrayOf<Any?>(1, 2, 3), grown)
    }
}
