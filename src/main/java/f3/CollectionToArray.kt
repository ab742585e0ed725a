/*
 * Copies a collection's elements into an array by walking its iterator, so the result holds
 * exactly what the iterator yielded even when that count differs from the reported size. One
 * overload returns a new array; the other fills the caller's array when it is large enough.
 */
package f3

object CollectionToArray {
	@JvmField
	val EMPTY: Array<Any?> = arrayOfNulls(0)

	@JvmStatic
	fun toArray(collection: Collection<*>): Array<Any?> {
		val size: Int = collection.size
		// An empty size, or an iterator with nothing to yield, returns the shared EMPTY array
		// without allocating.
		if (size == 0) return EMPTY
		val iterator = collection.iterator()
		if (!iterator.hasNext()) return EMPTY
		var destination = arrayOfNulls<Any?>(size)
		var index = 0
		while (true) {
			destination[index++] = iterator.next()
			if (index >= destination.size) {
				if (!iterator.hasNext()) return destination
				// Grow by about half; on overflow fall back to the largest allowed size.
				val capacity = (index * 3 + 1).ushr(1).let {
					// For example, index 10 gives 31 ushr 1 = 15. An overflowed product is not
					// above index, so the ceiling is used instead.
					if (it <= index) {
						if (index >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
						Int.MAX_VALUE - 2
					} else it
				}
				destination = destination.copyOf(capacity)
			} else if (!iterator.hasNext()) {
				return destination.copyOf(index)
			}
		}
	}

	@JvmStatic
	@Suppress("UNCHECKED_CAST")
	fun toArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
		val size: Int = collection.size
		if (size == 0) {
			if (array.size > 0) array[0] = null
			return array
		}
		val iterator = collection.iterator()
		if (!iterator.hasNext()) {
			if (array.size > 0) array[0] = null
			return array
		}
		// A too-small array is replaced by a new one of the same component type, so the caller's
		// element type is kept.
		var destination = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
		var index = 0
		while (true) {
			destination[index++] = iterator.next()
			if (index >= destination.size) {
				if (!iterator.hasNext()) return destination
				// Grow by about half; on overflow fall back to the largest allowed size.
				val capacity = (index * 3 + 1).ushr(1).let {
					if (it <= index) {
						if (index >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
						Int.MAX_VALUE - 2
					} else it
				}
				destination = destination.copyOf(capacity)
			} else if (!iterator.hasNext()) {
				if (destination !== array) return destination.copyOf(index)
				// When the caller's array had room to spare, a null marks the end of the copied
				// elements.
				array[index] = null
				return array
			}
		}
	}
}
