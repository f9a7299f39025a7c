/*
 * asIterable asks the sequence for a new iterator on each iteration, so the values can be read
 * twice.
 */
package sequence

import org.junit.Assert.assertEquals
import org.junit.Test

class SequencesTest {
    @Test fun asIterableWalksTheSequenceAfreshEachTime() {
        val iterable = Sequences.asIterable(Sequence { listOf(1, 2, 3).iterator() })
        assertEquals(listOf(1, 2, 3), iterable.toList())
        assertEquals(listOf(1, 2, 3), iterable.toList())
    }
}
