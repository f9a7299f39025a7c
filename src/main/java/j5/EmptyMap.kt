package j5

internal object EmptyMap : Map<Any?, Nothing> by emptyMap()

/**
 * Initial capacity for a hash map that holds expectedSize entries without rehashing.
 */
internal fun mapCapacity(expectedSize: Int): Int = when {
    expectedSize < 3 -> expectedSize + 1
    /**
     * For 12 expected entries: 12 / 0.75 + 1 = 17.
     */
    expectedSize < (1 shl 30) -> ((expectedSize / 0.75F) + 1.0F).toInt()
    else -> Int.MAX_VALUE
}
