/*
 * Limits another script variable to a range. The constructor splits the tokens into source name,
 * min and max; init resolves the source and binds both bounds; getValue returns the source value
 * only when it and both bounds are present and it lies between them.
 */
package quabedex.base;

import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * "restrictvar name = (VAR, min, max)": the value of VAR while it lies between min and max
 * (both included), missing otherwise. min and max are expressions.
 */
public final class RestrictVariable extends DerivedVariable {
	private String sourceName;
	private Condition min;
	private Condition max;
	private Variable2 source;

	public RestrictVariable(String name, Token[] tokens, SurveyScript script) {
		super(name, VARTYPE.COMPUTE, script);
		List<Token[]> parts = Token.splitAt(tokens, 7);
		// Anything but three parts with a single type-2 token first leaves sourceName null, so
		// init and getValue do nothing.
		if (parts.size() == 3 && parts.get(0).length == 1 && parts.get(0)[0].getType() == 2) {
			sourceName = parts.get(0)[0].getValue();
			min = new Condition(parts.get(1));
			max = new Condition(parts.get(2));
		} else {
			script.getLogger().error("restrictvar " + name + ": expected (variable, min, max)");
		}
	}

	@Override
	public void init() {
		if (sourceName != null) {
			source = script.getVariableChecked(sourceName);
			min.init(script);
			max.init(script);
		}
	}

	@Override
	public Value getValue() {
		if (source == null) {
			return new Value();
		}
		Value v = source.getValue();
		Value low = min.getValue();
		Value high = max.getValue();
		// Both ends pass: with min 1 and max 5, a source value of 5 is returned and 6 gives
		// missing.
		if (v.isMissing() || low.isMissing() || high.isMissing() || v.value < low.value || v.value > high.value) {
			return new Value();
		}
		return v;
	}

	@Override
	public String getText() {
		return getValue().toString();
	}
}
