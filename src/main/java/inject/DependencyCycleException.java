package inject;

import java.util.Arrays;
import java.util.List;

/**
 * Thrown when a dependency cycle is detected.
 */
@SuppressWarnings({ "serial" })
public class DependencyCycleException extends DependencyException {

	/**
	 * The components whose dependencies formed a cycle.
	 */
	private final List<Component<?>> path;

	// The list is stored as given, not copied, so later changes to it show in path.
	public DependencyCycleException(List<Component<?>> path) {
		super("Dependency cycle detected: " + Arrays.toString(path.toArray()));
		this.path = path;
	}
}
