/*
 * Formats another variable's number as text. The constructor reads the source name and an optional
 * pattern from the compacted tokens. init() resolves the source and falls back to pattern "0" when
 * DecimalFormat rejects the pattern. getText() builds a fresh formatter on each call, using the
 * script's separators. Until init() runs, source is null, so the value is missing and the text is
 * "".
 */
package quabedex.base;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import quabedex.base.tokenizer.Token;

/**
 * "decimalformat name = (VAR, "pattern")": the number of VAR as text in a java.text.DecimalFormat
 * pattern such as "#,##0.00", with the script's decimal and grouping separators; "" while VAR is
 * missing.
 */
public final class DecimalFormatVariable extends DerivedVariable {
	private String sourceName;
	private String pattern = "0";
	private Variable2 source;

	public DecimalFormatVariable(String name, Token[] format, SurveyScript script) {
		super(name, VARTYPE.COMPUTE, script);
		Token[] args = Token.compact(format);
		if (args.length >= 1 && args[0].getType() == 2) {
			sourceName = args[0].getValue();
		}
		if (args.length == 2 && args[1].getType() == 3) {
			pattern = args[1].getValue();
		}
		// With a single argument the pattern stays "0". A missing name or more than two arguments
		// logs an error, but the object is still built.
		if (sourceName == null || args.length > 2) {
			script.getLogger().error("decimalformat " + name + ": expected (variable, \"pattern\")");
		}
	}

	@Override
	public void init() {
		if (sourceName != null) {
			source = script.getVariableChecked(sourceName);
		}
		try {
			// Built only to check the pattern, so that a bad one is caught once here rather than
			// failing in every getText().
			new DecimalFormat(pattern);
		} catch (IllegalArgumentException e) {
			script.getLogger().error("decimalformat " + name + ": invalid pattern " + pattern);
			pattern = "0";
		}
	}

	@Override
	public Value getValue() {
		return source == null ? new Value() : source.getValue();
	}

	@Override
	public String getText() {
		Value v = getValue();
		if (v.isMissing()) {
			return "";
		}
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(script.getDecimalSeparator());
		symbols.setGroupingSeparator(script.getGroupingSeparator());
		return new DecimalFormat(pattern, symbols).format(v.value);
	}

	@Override
	public InputRange getDefaultInputRange() {
		return new InputRange(1, 30, "text");
	}
}
