package quabedex.base;

/**
 * Interview duration in whole seconds. It runs from its creation until stop(); loadValue sets
 * the seconds counted so far and, while running, counts on from now.
 */
public final class DurationVariable extends Variable2 {
	private long seconds;
	private long startMillis;
	private boolean running;

	public DurationVariable(String name, SurveyScript script) {
		super(name, VARTYPE.SYSTEM, script);
		// Counting starts at construction.
		startMillis = System.currentTimeMillis();
		running = true;
	}

	public final void stop() {
		if (running) {
			// A second stop() changes nothing, and nothing restarts the count.
			seconds = current();
			running = false;
		}
	}

	private long current() {
		if (!running) {
			return seconds;
		}
		// Whole seconds, truncated: 2999 ms elapsed adds 2.
		return seconds + (System.currentTimeMillis() - startMillis) / 1000L;
	}

	@Override
	public Value getValue() {
		return new Value(current());
	}

	@Override
	public void setValue(Value value) {
		setSeconds(value == null || value.isMissing() ? 0L : (long) value.value);
	}

	@Override
	public void setValue(String text) {
		setValue(Value.parse(text));
	}

	private void setSeconds(long seconds) {
		this.seconds = seconds;
		// Restarts the clock so time before loading isn't added to the loaded seconds.
		startMillis = System.currentTimeMillis();
	}

	@Override
	public String getText() {
		return Long.toString(current());
	}
}
