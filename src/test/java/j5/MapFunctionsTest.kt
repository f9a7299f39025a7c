/*
 * mapOfPairs keeps each key at its first position but with its last value, and returns the shared
 * emptyMapOf instance for no pairs; toMapTo writes over the caller's map and returns it.
 */
package j5

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class MapFunctionsTest {
    @Test fun mapOfPairsKeepsArgumentOrderAndLastValue() {
        val map = mapOfPairs("b" to 1, "a" to 2, "b" to 3)
        assertEquals(listOf("b" to 3, "a" to 2), map.toList())
        assertSame(emptyMapOf<String, Int>(), mapOfPairs<String, Int>())
        assertTrue(emptyMapOf<String, Int>().isEmpty())
        assertEquals(emptyMap<String, Int>(), emptyMapOf<String, Int>())
        val target = mutableMapOf("a" to 0)
        assertSame(target, arrayOf("a" to 1, "c" to 2).toMapTo(target))
        assertEquals(mapOf("a" to 1, "c" to 2), target)
    }
}
