package quabedex.base;

/**
 * One quota of a survey: name, description, current count and target, and the users who may see
 * it. Two quotas are equal when their names are.
 */
public class QuotaEntity implements NamedObject
{
	public String name;
	public String desc;
	public int current;
	public int target;
	private String users;

	public QuotaEntity(String p_name, long p_current, long p_target, String p_desc, String p_users) {
		this.name = p_name;
		this.current = (int) p_current;
		this.target = (int) p_target;
		this.desc = p_desc;
		this.users = p_users;
	}

	@Override
	public final String getName() {
		return name;
	}

	public final String getKey() {
		return name;
	}

	/** users with access, separated by blanks; "" for none */
	public final String getUsers() {
		// A null users value reads as "".
		return users == null ? "" : users;
	}

	/** true while the target is not reached */
	public final boolean isOpen() {
		// A target of 0 or less is never open.
		return current < target;
	}

	@Override
	public boolean equals(Object p_other) {
		// Equality and hash rest on the name alone, so a set or map holds one entry per quota
		// name.
		return p_other instanceof QuotaEntity && name != null && name.equals(((QuotaEntity) p_other).name);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
