/*
 * Both accessors synchronize on the instance, so a value set by one thread is seen by the others.
 */
package quabedex.base;

/** A boolean shared between threads. */
public class SyncFlag {
	private boolean value;

	public SyncFlag(boolean p_value) {
		value = p_value;
	}

	public synchronized boolean get() {
		return value;
	}

	public synchronized void set(boolean p_value) {
		value = p_value;
	}
}
