/*
 * Declares a source that can produce an iterator over its elements.
 */
package sequence;

import java.util.Iterator;

public interface Sequence<T> {

	Iterator<T> iterator();
}
