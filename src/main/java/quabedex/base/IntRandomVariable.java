package quabedex.base;

import java.util.concurrent.ThreadLocalRandom;

/**
 * "intrandom name = min max": a whole number drawn once, when the interview starts, between min
 * and max (both included). It is saved with the case and restored from it.
 */
public final class IntRandomVariable extends ValueVariable {

	public IntRandomVariable(String name, int min, int max, SurveyScript script) {
		super(name, VARTYPE.COMPUTE, script);
		if (min > max) {
			script.getLogger().error("intrandom " + name + ": min is bigger than max");
			// min above max gives a missing value instead of a draw.
			value = new Value();
		} else {
			// nextLong excludes its upper bound, hence max + 1; the long cast avoids overflow at
			// Integer.MAX_VALUE. min 1, max 6 draws 1 to 6.
			value = new Value(ThreadLocalRandom.current().nextLong(min, (long) max + 1));
		}
	}

	@Override
	public String getText() {
		return value.toString();
	}
}
