package inject;

/**
 * Thrown when dependencies cannot be resolved.
 */
@SuppressWarnings({ "serial" })
public class DependencyException extends RuntimeException {

	// Unchecked, so callers need not declare it; it carries only a message.
	public DependencyException(String message) {
		super(message);
	}
}
