package quabedex.base;

/**
 * A script variable: besides its value it knows whether and how it is exported (column width,
 * export text and title, json) and whether it may be translated.
 */
public abstract class Variable2 extends Variable {
	protected final SurveyScript script;
	private boolean export;
	private InputRange inputRange;
	/**
	 * Translatable by default. The export text and title and json stay null until set.
	 */
	private boolean translatable = true;
	private String json;
	private String exportText;
	private String exportTitle;

	protected Variable2(String name, VARTYPE type, SurveyScript script) {
		super(name, type);
		this.script = script;
		// This overridable call runs before the subclass's fields are set, so an override must not
		// read them.
		this.inputRange = getDefaultInputRange();
	}

	public String getExportName() {
		return name;
	}

	public boolean isArray() {
		return false;
	}

	/**
	 * Runs once after the whole script is read, so names defined later can be resolved.
	 */
	public void init() {
	}

	public boolean isExported() {
		return export;
	}

	public final void setExport(boolean export) {
		this.export = export;
	}

	public final void setInputRange(InputRange inputRange) {
		// A null range turns off the column (assignColumn returns null) and the include lines
		// (getVarIncDefinition gives "").
		this.inputRange = inputRange;
	}

	public InputRange getDefaultInputRange() {
		return new InputRange(1, 10, "0");
	}

	/**
	 * Number of columns the variable takes in the data file.
	 */
	protected int getColumnWidth() {
		// This throws on a null range, so callers check for null first, as assignColumn does.
		return inputRange.maxLength;
	}

	/**
	 * Gives the column map line "name firstColumn width", or null when the variable is not
	 * exported or has no input range.
	 */
	public Label assignColumn(int column) {
		if (!isExported() || inputRange == null) {
			return null;
		}
		int width = getColumnWidth();
		// The second value is the next free column: column 5 with width 3 gives "name 5 3" and 8.
		return new Label(getExportName() + " " + column + " " + width, column + width);
	}

	/**
	 * The definition lines of the variable include file: "name first-last text|number" followed
	 * by the export text and title when given. A variable without a column in the map gives "".
	 */
	public String getVarIncDefinition(Colmap colmap) {
		if (inputRange == null) {
			return "";
		}
		String exportName = getExportName();
		int column = colmap.getColumn(exportName);
		// Export names without a column in the map come back as 0 or less and are left out.
		if (column <= 0) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		// The last column is first plus width minus 1, so 5 and 3 give "5-7". Only this line uses
		// the mapped name; the title and text lines use the export name as it is.
		out.append(script.mapExportName(exportName)).append(' ').append(column).append('-').append(column + colmap.getWidth(exportName) - 1);
		out.append(inputRange.isText() ? " text" : " number");
		out.append(System.lineSeparator());
		if (exportTitle != null) {
			out.append(exportName).append(".title \"").append(exportTitle).append('"').append(System.lineSeparator());
		}
		if (exportText != null) {
			out.append(exportName).append(".text \"").append(exportText).append('"').append(System.lineSeparator());
		}
		return out.toString();
	}

	public boolean isReadOnly() {
		return false;
	}

	public boolean isHidden() {
		return false;
	}

	public final void setTranslatable(boolean translatable) {
		this.translatable = translatable;
	}

	public final String getJson() {
		return json;
	}

	public final void setJson(String json) {
		this.json = json;
	}

	public final String getExportText() {
		return exportText;
	}

	public final void setExportText(String exportText) {
		this.exportText = exportText;
	}

	public final String getExportTitle() {
		return exportTitle;
	}

	public final void setExportTitle(String exportTitle) {
		this.exportTitle = exportTitle;
	}
}
