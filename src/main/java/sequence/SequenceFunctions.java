package sequence;

/**
 * Conversions of a Sequence.
 */
public class SequenceFunctions {

	public static <T> Iterable<T> toIterable(Sequence<T> s) {
		// Every loop over the result calls s.iterator() afresh; nothing is copied.
		return s::iterator;
	}
}
