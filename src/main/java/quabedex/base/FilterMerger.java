package quabedex.base;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * The condition of a "setfilter [name] [text "..."] = condition" block. Every question defined
 * before the matching endfilter gets it added to its own filter (merge).
 */
public final class FilterMerger extends Condition {
	private final String name;
	private final String text;

	public FilterMerger(String name, String text, Token[] condition) {
		super(condition);
		this.name = name;
		this.text = text;
	}

	public final String getName() {
		return name;
	}

	/**
	 * True when an endfilter with this name closes the block; an endfilter without a name closes
	 * any block.
	 */
	public final boolean matches(String endName) {
		return endName == null || endName.equals(name);
	}

	/**
	 * A condition that holds when all open filters and the question's own filter (may be null)
	 * hold. The filters are taken as they are open now.
	 */
	public static Condition merge(List<? extends Condition> parents, Condition own) {
		// Copied now, so filters opened or closed later do not change this question's condition.
		final List<Condition> parts = new ArrayList<Condition>(parents);
		if (own != null) {
			parts.add(own);
		}
		// It has no tokens of its own; the result comes only from the parts.
		return new Condition(new Token[0]) {
			@Override
			public void bind(SurveyScript script) {
				super.bind(script);
				for (Condition part : parts) {
					part.bind(script);
				}
			}

			@Override
			public void init(SurveyScript script) {
				super.bind(script);
				for (Condition part : parts) {
					part.init(script);
				}
			}

			@Override
			public boolean evaluate() {
				// Stops at the first part that fails; with no parts at all the condition holds.
				for (Condition part : parts) {
					if (!part.evaluate()) {
						return false;
					}
				}
				return true;
			}

			@Override
			public Value getValue() {
				// 1.0 when all parts hold, 0.0 otherwise.
				return new Value(evaluate() ? 1.0 : 0.0);
			}
		};
	}
}
