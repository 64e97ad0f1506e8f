package quabedex.base;

/**
 * "component name = value": a named part of the page (e.g. a script or style file); a
 * "generalheader name = header" line sets the header written for it.
 */
public final class Component implements NamedObject {
	private final String name;
	private final String value;
	private String header;

	public Component(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public final String getName() {
		return name;
	}

	/**
	 * The header from a "generalheader" line; it is kept apart from the value.
	 */
	public final void setHeader(String header) {
		this.header = header;
	}
}
