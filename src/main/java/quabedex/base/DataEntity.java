package quabedex.base;

/** A name and a value: a variable of a case, a block or question state, a template field. */
public class DataEntity implements NamedObject
{
	private String name;
	private String value;

	/**
	 * Name and value stay null until they are set.
	 */
	public DataEntity() {
	}

	public DataEntity(String p_name, String p_value) {
		this.name = p_name;
		this.value = p_value;
	}

	@Override
	public final String getName() {
		return name;
	}

	/**
	 * Same as getName.
	 */
	public final String getKey() {
		return name;
	}

	public final void setName(String p_name) {
		this.name = p_name;
	}

	public final String getValue() {
		return value;
	}

	public final void setValue(String p_value) {
		this.value = p_value;
	}
}
