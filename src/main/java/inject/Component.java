package inject;

/**
 * A named unit whose dependencies are resolved; its name stands for it in messages.
 */
public final class Component<T> {

	private final String name;

	public Component(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// The name alone is the string form, so messages show just it.
		return name;
	}
}
