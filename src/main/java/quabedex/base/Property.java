package quabedex.base;

/**
 * A named page property of the html block (setProperty(name, value)), with its stamped history.
 */
public class Property extends PropertyValue implements NamedObject {

	private final String name;

	/**
	 * counter stamps the first value; setValue adds later ones to the history.
	 */
	public Property(String name, String value, int counter) {
		super(value, counter);
		this.name = name;
	}

	@Override
	public final String getName() {
		return name;
	}
}
