/*
 * Copies a collection's elements into an array, using size only as a first guess. The iterator
 * decides the final length: the array grows by about half when more elements arrive, and shrinks
 * when fewer arrive.
 */
package p5

private val EMPTY_ARRAY = arrayOfNulls<Any>(0)

public fun Collection<*>.toArray(): Array<out Any?> {
    if (size == 0) return EMPTY_ARRAY
    val iterator = iterator()
    if (!iterator.hasNext()) return EMPTY_ARRAY
    var i = 0
    // The array starts at the reported size; a collection whose size changes while it is being
    // read is handled by the grow and trim steps below.
    var result = arrayOfNulls<Any>(size)
    while (true) {
        result[i++] = iterator.next()
        // A full array is returned only once the iterator is also done. If it ends before the
        // array is full, the filled prefix is copied out instead.
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            // Roughly 1.5 times growth: with i = 10, (31 ushr 1) gives 15.
            var newSize = (i * 3 + 1).ushr(1)
            // Growth overflowed: fall back to the largest allowed array size
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else if (!iterator.hasNext()) return result.copyOf(i)
    }
}

@Suppress("UNCHECKED_CAST")
public fun <T> Collection<*>.toArray(array: Array<T?>): Array<T?> {
    if (size == 0) {
        // An empty collection still marks slot 0 with null, so a caller reading up to the first
        // null sees no elements.
        if (array.size > 0) array[0] = null
        return array
    }
    val iterator = iterator()
    if (!iterator.hasNext()) {
        if (array.size > 0) array[0] = null
        return array
    }
    var i = 0
    var result: Array<T?> = if (size <= array.size) array
    else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<T?>
    while (true) {
        result[i++] = iterator.next() as T
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            var newSize = (i * 3 + 1).ushr(1)
            // Growth overflowed: fall back to the largest allowed array size
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else if (!iterator.hasNext()) {
            // A new array is trimmed to the i elements read, while the caller's array keeps its
            // length and gets a null after the last element.
            if (result === array) {
                array[i] = null
                return array
            } else return result.copyOf(i)
        }
    }
}
