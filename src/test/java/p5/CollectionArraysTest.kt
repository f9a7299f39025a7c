/*
 * Tests for p5's toArray. The copy follows what the iterator yields, not size. The array variant
 * fills the caller's array when the elements fit and nulls the slot after the last one; otherwise
 * it allocates an array with the same component type.
 */
package p5

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CollectionArraysTest {
    /** A collection whose size disagrees with what it iterates, as when it changes meanwhile. */
    private fun changing(size: Int, items: List<String>) = object : AbstractCollection<String>() {
        // Fixed when made, whatever the iterator later gives.
        override val size = size
        override fun iterator() = items.iterator()
    }

    @Test fun toArrayCopiesWhatIteratesEvenWhenTheSizeDisagrees() {
        assertArrayEquals(arrayOf("a", "b"), listOf("a", "b").toArray())
        assertEquals(0, emptyList<String>().toArray().size)
        assertArrayEquals(arrayOf("a", "b", "c", "d"), changing(2, listOf("a", "b", "c", "d")).toArray())
        assertArrayEquals(arrayOf("a"), changing(3, listOf("a")).toArray())
        assertEquals(0, changing(2, emptyList()).toArray().size)
    }

    @Test fun toArrayIntoACallersArray() {
        val roomy = arrayOfNulls<String>(4).apply { fill("x") }
        assertSame(roomy, listOf("a", "b").toArray(roomy))
        // Two items into four slots: index 2 is nulled to mark the end and index 3 keeps its x.
        assertArrayEquals(arrayOf("a", "b", null, "x"), roomy)
        val small = arrayOfNulls<String>(1)
        val grown = listOf("a", "b", "c").toArray(small)
        assertArrayEquals(arrayOf("a", "b", "c"), grown)
        assertEquals(String::class.java, grown.javaClass.componentType)
        assertArrayEquals(arrayOf("a", "b", "c"), changing(1, listOf("a", "b", "c")).toArray(arrayOfNulls<String>(1)))
        val empty = arrayOf<String?>("x", "y")
        assertSame(empty, emptyList<String>().toArray(empty))
        // An empty collection still nulls the first slot of the array it hands back.
        assertNull(empty[0])
    }
}
