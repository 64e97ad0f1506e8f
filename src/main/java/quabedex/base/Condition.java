/*
 * Parses a script expression once into a tree of closures and evaluates that tree against the
 * script's variables on each read. The constructor strips a leading assignment. Parsing runs
 * lazily on the first init or getValue call and records an error instead of throwing, and after a
 * failed parse every getValue is missing. Variables are looked up at evaluation time through the
 * bound script, so bind or init must come before values are read; without a script every name
 * yields missing. Parser is a recursive-descent parser with one method per precedence level.
 */
package quabedex.base;

import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.tokenizer.GroupToken;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.Tokenizer;
import quabedex.base.tokenizer.TokenizerException;

/**
 * A script expression, e.g. "age ge 18 and gender eq 1" or "(a + b) * 2". A leading "=" or
 * "command =" is skipped, so a whole line such as "flt = q1 eq 1" may be given.
 *
 * Operators, weakest first: or; and; not; eq ne lt le gt ge (also = == != < <= > >= <>); + -; * / mod;
 * unary -. Operands: numbers, "strings", variable names (q1, q3.2, cati.address.zip), name[index]
 * for array elements, the word missing, and ( ) groups. A comparison with a "string" compares the
 * texts. A missing operand equals only missing, makes lt/le/gt/ge false and arithmetic missing.
 * As a condition a result holds when it is not missing and not 0.
 */
public class Condition {
	private final Token[] tokens;
	private String error;
	private Node root;
	private boolean parsed;
	protected SurveyScript script;

	public Condition(Token[] tokens) {
		// Null tokens become an empty array, which parse later reports as "empty expression".
		this.tokens = stripHead(tokens == null ? new Token[0] : tokens);
	}

	public Condition(String text) {
		this(tokenize(text));
	}

	private static Token[] tokenize(String text) {
		try {
			return new Tokenizer(text, null).tokenize();
		} catch (TokenizerException e) {
			// A text that cannot be tokenized becomes an empty expression, so its value is missing
			// instead of an exception.
			return new Token[0];
		}
	}

	private static Token[] stripHead(Token[] tokens) {
		// A single leading token handled as "=" is dropped, as in "= a + b".
		if (tokens.length > 0 && tokens[0].getType() == 8) {
			return Token.subArray(tokens, 1);
		}
		// "flt = q1 eq 1" loses "flt =" only when the first word is a known command, and at least
		// one token must follow the "=".
		if (tokens.length > 2 && tokens[0].getType() == 2 && tokens[1].getType() == 8
				&& SurveyScript.parseCommand(tokens[0].getText().toLowerCase()) != SCRIPT_COMMAND.unknown) {
			return Token.subArray(tokens, 2);
		}
		return tokens;
	}

	public void bind(SurveyScript script) {
		this.script = script;
	}

	/**
	 * Binds the condition and, in check mode, reports syntax errors and unknown names (once).
	 */
	public void init(SurveyScript script) {
		bind(script);
		// A parsed condition has already reported its errors, so a second init only rebinds the
		// script.
		if (parsed) {
			return;
		}
		parse();
		Logger logger = script.getLogger();
		if (logger.isCheckEnabled()) {
			if (error != null) {
				logger.error(error + ": " + Token.join(tokens));
			} else {
				checkNames(tokens, logger);
			}
		}
	}

	private void checkNames(Token[] list, Logger logger) {
		for (int i = 0; i < list.length; i++) {
			Token t = list[i];
			if (t.getType() == 4 || t.getType() == 5) {
				// Both kinds of group tokens, the ( ) groups and the index groups after a name,
				// are checked recursively.
				checkNames(((GroupToken) t).getTokens(), logger);
			} else if (t.getType() == 2 && !isOperatorWord(t.getText()) && !isNumber(t.getText())
					&& script.getVariable(t.getText()) == null) {
				logger.notice("unknown variable in expression: " + t.getText());
			}
		}
	}

	public boolean evaluate() {
		Value v = getValue();
		return !v.isMissing() && v.value != 0.0;
	}

	/**
	 * The numeric result; missing when the expression cannot be read.
	 */
	public Value getValue() {
		// Parsing on demand lets a condition that was only bound still work, though its errors are
		// then never reported.
		parse();
		if (root == null) {
			return new Value();
		}
		return root.eval().num;
	}

	private void parse() {
		if (parsed) {
			return;
		}
		// Set before parsing so that a failed parse is not retried and its error is recorded once.
		parsed = true;
		if (tokens.length == 0) {
			error = "empty expression";
			return;
		}
		try {
			Parser p = new Parser(tokens);
			root = p.parseOr();
			// Leftover tokens are an error; for example "a lt b lt c" stops after one comparison
			// and fails on the second "lt".
			if (p.pos < tokens.length) {
				throw new IllegalArgumentException("unexpected '" + tokens[p.pos].getText() + "'");
			}
		} catch (IllegalArgumentException e) {
			root = null;
			error = "invalid expression (" + e.getMessage() + ")";
		}
	}

	private static boolean isNumber(String text) {
		try {
			Double.parseDouble(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static boolean isOperatorWord(String text) {
		switch (text.toLowerCase()) {
			case "and":
			case "or":
			case "not":
			case "eq":
			case "ne":
			case "lt":
			case "le":
			case "gt":
			case "ge":
			case "mod":
			case "missing":
			case "<":
			case "<=":
			case ">":
			case ">=":
			case "<>":
			case "!":
			case "+":
			case "*":
			case "/":
				return true;
			default:
				return false;
		}
	}

	/** an evaluated operand: its number and, for a string literal or a variable, its text */
	private static final class Operand {
		final Value num;
		final String text;
		final boolean literal;

		Operand(Value num, String text, boolean literal) {
			this.num = num;
			this.text = text;
			this.literal = literal;
		}

		static Operand of(double v) {
			return new Operand(new Value(v), null, false);
		}

		static Operand of(boolean b) {
			// Comparisons yield 1 or 0, so "(a gt 1) + (b gt 1)" counts how many of the two hold.
			return of(b ? 1.0 : 0.0);
		}

		static Operand missing() {
			return new Operand(new Value(), null, false);
		}

		/**
		 * Numbers and missing values carry no text, so comparing them with a string literal uses
		 * the Value's own text form.
		 */
		String text() {
			return text != null ? text : num.toString();
		}
	}

	private interface Node {
		Operand eval();
	}

	private final class Parser {
		private final Token[] list;
		private int pos;

		Parser(Token[] list) {
			this.list = list;
		}

		private boolean isWord(String word) {
			return pos < list.length && list[pos].getType() == 2 && list[pos].getText().equalsIgnoreCase(word);
		}

		Node parseOr() {
			Node left = parseAnd();
			while (isWord("or")) {
				pos++;
				Node l = left;
				Node r = parseAnd();
				// Operands are captured in l and r because left is reassigned on each pass. This
				// keeps the chain left-associative, and || skips evaluating r once l holds.
				left = () -> Operand.of(truth(l.eval()) || truth(r.eval()));
			}
			return left;
		}

		Node parseAnd() {
			Node left = parseNot();
			while (isWord("and")) {
				pos++;
				Node l = left;
				Node r = parseNot();
				left = () -> Operand.of(truth(l.eval()) && truth(r.eval()));
			}
			return left;
		}

		Node parseNot() {
			if (isWord("not")) {
				pos++;
				Node inner = parseNot();
				return () -> Operand.of(!truth(inner.eval()));
			}
			return parseComparison();
		}

		/** the comparison operator at pos, advanced past it, or null */
		private String comparison() {
			if (pos >= list.length) {
				return null;
			}
			Token t = list[pos];
			if (t.getType() == 8) {
				// A token handled as "=" counts as eq; "==" comes as two such tokens, and both are
				// consumed.
				pos += pos + 1 < list.length && list[pos + 1].getType() == 8 ? 2 : 1;
				return "eq";
			}
			if (t.getType() != 2) {
				return null;
			}
			String word = t.getText().toLowerCase();
			// "=" is a token of its own, so ">=", "<=" and "!=" arrive as two tokens
			if ((word.equals("<") || word.equals(">") || word.equals("!")) && pos + 1 < list.length && list[pos + 1].getType() == 8) {
				pos += 2;
				return word.equals("<") ? "le" : word.equals(">") ? "ge" : "ne";
			}
			String op;
			switch (word) {
				case "eq":
					op = "eq";
					break;
				case "ne":
				case "<>":
					op = "ne";
					break;
				case "lt":
				case "<":
					op = "lt";
					break;
				case "le":
				case "<=":
					op = "le";
					break;
				case "gt":
				case ">":
					op = "gt";
					break;
				case "ge":
				case ">=":
					op = "ge";
					break;
				default:
					return null;
			}
			pos++;
			return op;
		}

		Node parseComparison() {
			Node left = parseSum();
			String op = comparison();
			if (op == null) {
				return left;
			}
			// A level allows only one comparison: its right side is a sum, not another comparison.
			Node right = parseSum();
			return () -> Operand.of(compare(op, left.eval(), right.eval()));
		}

		Node parseSum() {
			Node left = parseProduct();
			while (pos < list.length) {
				Token t = list[pos];
				boolean plus = t.getType() == 2 && t.getText().equals("+");
				// Type 10 tokens act as minus both here and in parseUnary, so "a - -1" parses as a
				// minus (0 - 1), which equals a + 1.
				boolean minus = t.getType() == 10;
				if (!plus && !minus) {
					break;
				}
				pos++;
				Node l = left;
				Node r = parseProduct();
				left = () -> arithmetic(plus ? '+' : '-', l.eval(), r.eval());
			}
			return left;
		}

		Node parseProduct() {
			Node left = parseUnary();
			while (pos < list.length && list[pos].getType() == 2) {
				String text = list[pos].getText().toLowerCase();
				char op;
				if (text.equals("*")) {
					op = '*';
				} else if (text.equals("/")) {
					op = '/';
				} else if (text.equals("mod")) {
					op = '%';
				} else {
					break;
				}
				pos++;
				Node l = left;
				Node r = parseUnary();
				left = () -> arithmetic(op, l.eval(), r.eval());
			}
			return left;
		}

		Node parseUnary() {
			if (pos < list.length && list[pos].getType() == 10) {
				pos++;
				Node inner = parseUnary();
				// Negation is 0 minus the operand, so the negation of missing stays missing.
				return () -> arithmetic('-', Operand.of(0.0), inner.eval());
			}
			return parsePrimary();
		}

		Node parsePrimary() {
			if (pos >= list.length) {
				throw new IllegalArgumentException("operand expected");
			}
			Token t = list[pos++];
			switch (t.getType()) {
				case 3: {
					String text = t.getValue();
					return () -> new Operand(Value.parse(text), text, true);
				}
				case 4: {
					Parser inner = new Parser(((GroupToken) t).getTokens());
					Node node = inner.parseOr();
					// A group must be consumed in full: "(a b)" fails here.
					if (inner.pos < inner.list.length) {
						throw new IllegalArgumentException("unexpected '" + inner.list[inner.pos].getText() + "'");
					}
					return node;
				}
				case 2:
					return word(t.getText());
				default:
					throw new IllegalArgumentException("unexpected '" + t.getText() + "'");
			}
		}

		private Node word(String text) {
			if (text.equalsIgnoreCase("missing")) {
				return Operand::missing;
			}
			if (isNumber(text)) {
				double v = Double.parseDouble(text);
				return () -> Operand.of(v);
			}
			if (isOperatorWord(text)) {
				throw new IllegalArgumentException("operand expected before '" + text + "'");
			}
			// A bracket group directly after a name makes it an element access, e.g. "scores[i +
			// 1]", with the index evaluated at each read.
			if (pos < list.length && list[pos].getType() == 5) {
				Parser inner = new Parser(((GroupToken) list[pos++]).getTokens());
				Node index = inner.parseOr();
				return () -> element(text, index.eval());
			}
			return () -> variable(text);
		}
	}

	private Operand variable(String name) {
		Variable2 var = script == null ? null : script.getVariable(name);
		if (var == null) {
			return Operand.missing();
		}
		// A variable operand carries both its value and its text, so it compares numerically with
		// numbers and textually with string literals.
		return new Operand(var.getValue(), var.getText(), false);
	}

	private Operand element(String name, Operand index) {
		Variable2 var = script == null ? null : script.getVariable(name);
		if (var == null || index.num.isMissing()) {
			return Operand.missing();
		}
		// The index is truncated toward zero, so 2.7 reads element 2, and array elements count
		// from 1.
		int i = (int) index.num.value;
		if (var instanceof ArrayVariable) {
			ArrayVariable array = (ArrayVariable) var;
			if (i < 1 || i > array.size()) {
				return Operand.missing();
			}
			Value v = array.getValue(i);
			return new Operand(v, v.toString(), false);
		}
		if (var instanceof TextArray) {
			String text = ((TextArray) var).getText(i);
			// A TextArray element is both a parsed number and its text, so it can be compared with
			// numbers or with string literals.
			return text == null ? Operand.missing() : new Operand(Value.parse(text), text, false);
		}
		return Operand.missing();
	}

	private static boolean truth(Operand o) {
		return !o.num.isMissing() && o.num.value != 0.0;
	}

	private static boolean compare(String op, Operand a, Operand b) {
		int cmp;
		// If either side is a string literal, both sides compare lexicographically as text: "10"
		// lt "9" holds, and missing gets no special treatment.
		if (a.literal || b.literal) {
			cmp = a.text().compareTo(b.text());
		} else {
			boolean am = a.num.isMissing();
			boolean bm = b.num.isMissing();
			// Between numbers, missing eq missing is true, missing ne 5 is true, and any ordering
			// with missing is false.
			if (am || bm) {
				switch (op) {
					case "eq":
						return am && bm;
					case "ne":
						return am != bm;
					default:
						return false;
				}
			}
			cmp = Double.compare(a.num.value, b.num.value);
		}
		switch (op) {
			case "eq":
				return cmp == 0;
			case "ne":
				return cmp != 0;
			case "lt":
				return cmp < 0;
			case "le":
				return cmp <= 0;
			case "gt":
				return cmp > 0;
			default:
				return cmp >= 0;
		}
	}

	private static Operand arithmetic(char op, Operand a, Operand b) {
		if (a.num.isMissing() || b.num.isMissing()) {
			return Operand.missing();
		}
		double x = a.num.value;
		double y = b.num.value;
		switch (op) {
			case '+':
				return Operand.of(x + y);
			case '-':
				return Operand.of(x - y);
			case '*':
				return Operand.of(x * y);
			// Division or mod by zero yields missing rather than infinity or NaN. Mod follows
			// Java's remainder sign, so -7 mod 3 is -1.
			case '/':
				return y == 0.0 ? Operand.missing() : Operand.of(x / y);
			default:
				return y == 0.0 ? Operand.missing() : Operand.of(x % y);
		}
	}
}
