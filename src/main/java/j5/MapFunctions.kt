/*
 * Builds read-only maps from pairs. An empty argument list returns the shared EmptyMap cast to the
 * requested types; otherwise the pairs are copied in array order into a LinkedHashMap sized by
 * mapCapacity.
 */
package j5

@Suppress("UNCHECKED_CAST")
public fun <K, V> emptyMapOf(): Map<K, V> = EmptyMap as Map<K, V>

public fun <K, V> mapOfPairs(vararg pairs: Pair<K, V>): Map<K, V> = if (pairs.size > 0) pairs.toMapTo(LinkedHashMap<K, V>(mapCapacity(pairs.size))) else emptyMapOf()

public fun <K, V, M : MutableMap<in K, in V>> Array<out Pair<K, V>>.toMapTo(destination: M): M {
    destination.putPairs(this)
    return destination
}

public fun <K, V> MutableMap<in K, in V>.putPairs(pairs: Array<out Pair<K, V>>) {
    // Each pair is put in turn, so for a duplicate key the later value replaces the earlier one.
    for ((key, value) in pairs) {
        put(key, value)
    }
}
