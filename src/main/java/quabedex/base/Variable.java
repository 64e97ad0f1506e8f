package quabedex.base;

/**
 * A named script value. Variable2 adds the export and definition details of script variables.
 */
public abstract class Variable {

	public enum VARTYPE {
		QARRAY, COMPUTE, GROUP, TEXTELEMENT, TEXTARRAY, SYSTEM, QUOTA
	}

	protected final String name;
	protected final VARTYPE type;

	protected Variable(String name, VARTYPE type) {
		this.name = name;
		this.type = type;
	}

	public final String getName() {
		return name;
	}

	public final VARTYPE getType() {
		return type;
	}

	public abstract Value getValue();

	public abstract void setValue(Value value);

	/**
	 * The text form goes through the subclass's own parsing.
	 */
	public abstract void setValue(String text);

	/**
	 * The value as shown to the respondent or inserted into texts.
	 */
	public abstract String getText();

	/**
	 * The value as saved with the case; loadValue reads it back.
	 */
	public String getValueText() {
		// getValueText and loadValue go together: a subclass whose saved form differs from getText
		// must override both, so that the saved text reads back.
		return getText();
	}

	public void loadValue(String text) {
		setValue(text);
	}
}
