package com.drarenor.app.metadata;

/**
 * A named attribute carrying a value (size, nullable, default value ...).
 */
public class DWValueAttribute<T> extends DWNamedAttribute {

	private static final long serialVersionUID = 1L;

	private final T value;

	/**
	 * The value comes first and the name second, the reverse of most attribute APIs.
	 */
	public DWValueAttribute(T value, String name) {
		super(name);
		this.value = value;
	}

	/**
	 * Lets the compiler infer T from the value, e.g. create(255, "size") gives a
	 * DWValueAttribute<Integer>.
	 */
	public static <T> DWValueAttribute<T> create(T value, String name) {
		return new DWValueAttribute<>(value, name);
	}

	public T getValue() {
		return this.value;
	}
}
