package quabedex.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import quabedex.base.enums.VARSTATE;
import quabedex.base.tokenizer.Token;

/**
 * One action of an action body. The parameter tokens are split into arguments at their ","
 * tokens; names in them are looked up when the action runs, so forward references work.
 */
abstract class ScriptAction {
	protected final List<Token[]> args = new ArrayList<Token[]>();
	/** the keyword as written, for messages */
	protected String keyword;

	ScriptAction() {
	}

	ScriptAction(String keyword, Token[] params) {
		this(params);
		this.keyword = keyword;
	}

	ScriptAction(Token[] params) {
		// Empty arguments are dropped, so argument indexes count only the non-empty ones.
		for (Token[] arg : Token.splitAt(params, 7)) {
			if (arg.length > 0) {
				args.add(arg);
			}
		}
	}

	abstract void execute(SurveyScript script);

	void close() {
	}

	/** The text of argument i as written, without the quotes of a string. */
	final String name(int i) {
		// Only the first token counts; an index past the last argument throws.
		return args.get(i)[0].getText();
	}

	/** The variable named by argument i; an unknown name is logged by the script and gives null. */
	final Variable2 variable(int i, SurveyScript script) {
		return script.getVariableChecked(name(i));
	}

	/** Sets the variable named by argument i, if there is one. */
	final void assign(int i, String text, SurveyScript script) {
		Variable2 var = variable(i, script);
		if (var != null) {
			var.setValue(text);
		}
	}

	final void assign(int i, Value value, SurveyScript script) {
		Variable2 var = variable(i, script);
		if (var != null) {
			var.setValue(value);
		}
	}

	/** Adds delta to the variable's number; a missing number counts as 0. */
	static void add(Variable2 var, double delta) {
		if (var != null) {
			Value old = var.getValue();
			// A missing number counts as 0, e.g. missing plus 2 gives 2.
			var.setValue(new Value((old.isMissing() ? 0 : old.value) + delta));
		}
	}

	/** A string argument as written, a variable's text, or the value of an expression. */
	final String text(int i, SurveyScript script) {
		return text(args.get(i), script);
	}

	final Value value(int i, SurveyScript script) {
		return value(args.get(i), script);
	}

	final int intValue(int i, SurveyScript script) {
		// Math.round rounds halves up, e.g. 2.5 gives 3 and -2.5 gives -2; the cast keeps only the
		// low 32 bits of larger results.
		return (int) Math.round(value(i, script).value);
	}

	static String text(Token[] arg, SurveyScript script) {
		// A single string token gives its text without quotes.
		if (arg.length == 1 && arg[0].getType() == 3) {
			return arg[0].getValue();
		}
		// A single name gives the variable's text; an unknown name falls through to the
		// expression.
		if (arg.length == 1 && arg[0].getType() == 2) {
			Variable2 var = script.getVariable(arg[0].getText());
			if (var != null) {
				return var.getValueText();
			}
		}
		return value(arg, script).toString();
	}

	static Value value(Token[] arg, SurveyScript script) {
		// Parsed and bound on every call, so names resolve at run time.
		Condition expr = new Condition(arg);
		expr.bind(script);
		return expr.getValue();
	}

	static boolean holds(Condition test, SurveyScript script) {
		test.bind(script);
		return test.evaluate();
	}

	/** The text with %name% replaced by the variable's text, when the script enables text replacement. */
	static String replace(String text, SurveyScript script) {
		TextElement elem = script.addTextElement(null, text);
		elem.evaluate(script);
		return elem.toString();
	}

	/** The raw text of a parameter group without its parentheses and the quotes of a single string. */
	static String unquote(String raw) {
		String s = raw.trim();
		if (s.startsWith("(") && s.endsWith(")")) {
			s = s.substring(1, s.length() - 1).trim();
		}
		if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
			s = s.substring(1, s.length() - 1);
		}
		return s;
	}

	/**
	 * The element values of the array named by argument i: an "array" or a "vararray"; null,
	 * after logging, for any other name.
	 */
	final List<Value> elements(int i, SurveyScript script) {
		List<Value> values = new ArrayList<Value>();
		VarArray varArray = script.getVarArray(name(i));
		if (varArray != null) {
			// Positions are 1-based; an absent element counts as missing.
			for (int n = 1; n <= varArray.size(); n++) {
				Variable2 var = varArray.getVariable(n);
				values.add(var == null ? new Value(0, VARSTATE.missing) : var.getValue());
			}
			return values;
		}
		Variable2 var = script.getVariable(name(i));
		if (var instanceof ArrayVariable) {
			ArrayVariable array = (ArrayVariable) var;
			for (int n = 1; n <= array.size(); n++) {
				values.add(array.getValue(n));
			}
			return values;
		}
		script.logError(keyword + ": no array: " + name(i));
		return null;
	}

	/** Stores the values into the array named by argument i; elements beyond them become missing. */
	final void setElements(int i, List<Value> values, SurveyScript script) {
		VarArray varArray = script.getVarArray(name(i));
		// Argument i must name a vararray or an array variable; otherwise the cast fails.
		int size = varArray != null ? varArray.size() : ((ArrayVariable) script.getVariable(name(i))).size();
		for (int n = 1; n <= size; n++) {
			// Values beyond the array's size are ignored; a shorter list leaves the rest missing.
			Value value = n <= values.size() ? values.get(n - 1) : new Value(0, VARSTATE.missing);
			if (varArray == null) {
				((ArrayVariable) script.getVariable(name(i))).setValue(n, value);
			} else if (varArray.getVariable(n) != null) {
				varArray.getVariable(n).setValue(value);
			}
		}
	}

	static boolean same(Value a, Value b) {
		// Two missing values are the same; a missing value never equals a number.
		return a.isMissing() ? b.isMissing() : !b.isMissing() && a.value == b.value;
	}

	/** The quota variable named by argument i; an unknown name is logged and gives null. */
	final QuotaVar quotaVar(int i, SurveyScript script) {
		QuotaVar quota = script.getQuotaVars().get(name(i));
		if (quota == null) {
			script.logError(keyword + ": unknown quotavar " + name(i));
		}
		return quota;
	}

	/** Changes the count of the quota named by argument 0 in the survey's quota list. */
	final void addToQuota(int delta, SurveyScript script) {
		QuotaVar quota = quotaVar(0, script);
		QuotaEntity entity = quota == null ? null : quota.getEntity();
		if (entity != null) {
			// Only this one entity is saved, right after its count changes.
			entity.current += delta;
			script.getRepository().saveQuotas(null, script.getSurveyId(), Collections.singletonMap(entity.getKey(), entity));
		}
	}
}
