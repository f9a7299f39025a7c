/*
 * Exposes a Sequence as a raw Iterable by delegating to SequenceFunctions.toIterable.
 */
package sequence;

public final class Sequences extends SequenceFunctions {

	static public Iterable asIterable(Sequence s) {
		return SequenceFunctions.toIterable(s);
	}
}
