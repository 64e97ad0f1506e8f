package quabedex.base;

/**
 * A placeholder name (e.g. "$surveyname") and the value that replaces it in a template.
 */
public final class NamedValue implements NamedObject {
	private final String name;
	private final ValueHolder value;

	public NamedValue(String name, ValueHolder value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public final String getName() {
		return name;
	}

	public final String getText() {
		// Read anew at each call, so a template gets the value at the time it is filled in.
		return value.getText();
	}
}
