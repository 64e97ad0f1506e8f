package quabedex.base;

import quabedex.base.enums.VARSTATE;

/**
 * An array of numbers, "array name[size]", indexed 1 to size. initMode 1 starts every element
 * missing, initMode 2 with its position (1, 2, 3, ...). As a whole its value is the number of
 * elements that are not missing, and its text the elements separated by blanks, "." standing
 * for missing.
 */
public final class ArrayVariable extends Variable2 {
	private final Value[] elements;
	private final boolean readOnly;

	public ArrayVariable(String name, int size, SurveyScript script, boolean readOnly, int initMode, VARTYPE type) {
		super(name, type, script);
		this.readOnly = readOnly;
		// A negative size gives an empty array.
		elements = new Value[Math.max(0, size)];
		for (int i = 0; i < elements.length; i++) {
			elements[i] = initMode == 2 ? new Value(i + 1) : new Value(0.0, VARSTATE.missing);
		}
	}

	@Override
	public boolean isArray() {
		return true;
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	public final int size() {
		return elements.length;
	}

	/**
	 * The element at index (1 to size).
	 */
	public final Value getValue(int index) {
		// Index 0 or above size throws ArrayIndexOutOfBoundsException.
		return elements[index - 1];
	}

	public final void setValue(int index, Value value) {
		// Null is stored as a new Value rather than null.
		elements[index - 1] = value == null ? new Value() : value;
	}

	@Override
	public Value getValue() {
		int count = 0;
		for (Value v : elements) {
			if (!v.isMissing()) {
				count++;
			}
		}
		return new Value(count);
	}

	/**
	 * Sets every element to the value.
	 */
	@Override
	public void setValue(Value value) {
		for (int i = 0; i < elements.length; i++) {
			// Every element gets its own Value object.
			elements[i] = value == null ? new Value() : new Value(value.value, value.getState());
		}
	}

	/**
	 * Reads elements from a list separated by blanks or commas, e.g. "3 1 2"; elements beyond the
	 * list become missing.
	 */
	@Override
	public void setValue(String text) {
		// Example with size 4: "3,1 2" gives 3, 1, 2 and one new Value; parts beyond size are
		// dropped.
		String[] parts = text == null || text.trim().isEmpty() ? new String[0] : text.trim().split("[\\s,]+");
		for (int i = 0; i < elements.length; i++) {
			elements[i] = i < parts.length ? Value.parse(parts[i]) : new Value();
		}
	}

	@Override
	public String getText() {
		StringBuilder out = new StringBuilder();
		for (Value v : elements) {
			if (out.length() > 0) {
				out.append(' ');
			}
			// Example: "3 . 1".
			out.append(v.isMissing() ? "." : v.toString());
		}
		return out.toString();
	}

	@Override
	protected int getColumnWidth() {
		// The width of one value times the number of elements.
		return super.getColumnWidth() * elements.length;
	}
}
