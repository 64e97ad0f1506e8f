/*
 * Picks a value by testing conditions in order. The constructor splits the tokens into parts and
 * pairs them as condition and value. init() prepares every expression against the script.
 * getValue() returns the value that follows the first condition that holds.
 */
package quabedex.base;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * "decisionvar name = (cond1, value1, cond2, value2, ..., default)": the value after the first
 * condition that holds, else the default (missing without one). Values are expressions.
 */
public final class DecisionVariable extends DerivedVariable {
	private final List<Condition> conditions = new ArrayList<Condition>();
	private final List<Condition> values = new ArrayList<Condition>();
	private Condition otherwise;

	public DecisionVariable(String name, Token[] tokens, SurveyScript script) {
		super(name, VARTYPE.COMPUTE, script);
		List<Token[]> parts = Token.splitAt(tokens, 7);
		int pairs = parts.size() / 2;
		for (int i = 0; i < pairs; i++) {
			conditions.add(new Condition(parts.get(2 * i)));
			values.add(new Condition(parts.get(2 * i + 1)));
		}
		// An odd final part is the default. For example, 5 parts give 2 pairs plus a default,
		// while 4 parts give 2 pairs and no default. An empty final part also leaves no default.
		if (parts.size() % 2 == 1 && parts.get(parts.size() - 1).length > 0) {
			otherwise = new Condition(parts.get(parts.size() - 1));
		}
		if (pairs == 0) {
			script.getLogger().error("decisionvar " + name + ": expected (condition, value, ...)");
		}
	}

	@Override
	public void init() {
		for (Condition c : conditions) {
			c.init(script);
		}
		for (Condition v : values) {
			v.init(script);
		}
		if (otherwise != null) {
			otherwise.init(script);
		}
	}

	@Override
	public Value getValue() {
		for (int i = 0; i < conditions.size(); i++) {
			if (conditions.get(i).evaluate()) {
				return values.get(i).getValue();
			}
		}
		return otherwise == null ? new Value() : otherwise.getValue();
	}

	@Override
	public String getText() {
		return getValue().toString();
	}
}
