package quabedex.base;

/**
 * A text element variable. Only a saved one takes its value back from stored case data;
 * otherwise the script's text stays. It is exported only when made exportable.
 */
public class TextVariable extends Variable2 {
	private String text = "";
	private final boolean saved;
	private boolean exportable;

	public TextVariable(String name, SurveyScript script) {
		this(name, script, false);
	}

	public TextVariable(String name, SurveyScript script, boolean saved) {
		super(name, VARTYPE.TEXTELEMENT, script);
		this.saved = saved;
	}

	public final void setExportable(boolean exportable) {
		this.exportable = exportable;
	}

	@Override
	public boolean isExported() {
		// Needs setExportable(true) as well as the base check; exportable is false until set.
		return exportable && super.isExported();
	}

	@Override
	public InputRange getDefaultInputRange() {
		return new InputRange(1, 255, "text");
	}

	@Override
	public Value getValue() {
		return Value.parse(text);
	}

	@Override
	public void setValue(Value value) {
		setValue(value == null ? "" : value.toString());
	}

	@Override
	public void setValue(String text) {
		// null is stored as "", so getText never gives null.
		this.text = text == null ? "" : text;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void loadValue(String text) {
		// Only a saved variable takes stored text; any other keeps the script's text when a case
		// is restored.
		if (saved) {
			setValue(text);
		}
	}
}
