package de.jalvivan.q.webcati.model;

/**
 * A quota change asked by WebCATI: current is added to the count, target and description replace
 * the stored ones; values left out stay unchanged. Equal by name.
 */
public class Quota {

	private String name;
	/**
	 * Integer, not int, so a value left out stays null and means no change.
	 */
	private Integer current;
	private Integer target;
	private String description;

	public Quota(String p_name) {
		name = p_name;
	}

	public final Integer getCurrent() {
		return current;
	}

	public final Integer getTarget() {
		return target;
	}

	public final String getDescription() {
		return description;
	}

	@Override
	public boolean equals(Object p_other) {
		if (!(p_other instanceof Quota)) {
			return false;
		}
		String otherName = ((Quota) p_other).name;
		// Two quotas without a name are equal; hashCode gives both 0 to match.
		return name == null ? otherName == null : name.equals(otherName);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
