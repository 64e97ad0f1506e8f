package quabedex.base;

import java.util.EnumSet;
import java.util.Objects;

import quabedex.base.enums.USERRIGHT;
import quabedex.base.enums.USERROLE;

/**
 * A user of the admin pages: company, name, password, id, API key and role. The password is
 * stored as "sha:" followed by ScriptValueParser.hash() of the plain password; a plain password is
 * accepted where a stored hash is expected. The role gives the rights: full has all of them,
 * translator only translate.
 */
public class LoginID
{
	/**
	 * Marks a password as already hashed. Any value starting with it is compared as it stands, so
	 * a plain password that happens to begin with "sha:" is never hashed.
	 */
	private static final String HASH_PREFIX = "sha:";

	private String company;
	private String name;
	private String password;
	private String uid;
	private String apiKey;
	private USERROLE role;
	/**
	 * Transient, so it is left out of serialization and a restored LoginID starts logged out.
	 */
	private transient boolean loggedIn;

	public LoginID()
	{
	}

	public LoginID(String company, String name, String password)
	{
		this.company = company;
		this.name = name;
		this.password = password;
	}

	public LoginID(String company, String name, String password, String uid, String apiKey, USERROLE role)
	{
		this(company, name, password);
		this.uid = uid;
		this.apiKey = apiKey;
		this.role = role;
	}

	/**
	 * The inputs of the login form: company, name and password.
	 */
	public static String getLoginFields()
	{
		return "  <label for=\"company\">" + Ressources.texts.get("TXT_COMPANY") + "</label>"
				+ "<input type=\"text\" name=\"company\" id=\"company\"><br>\n"
				+ "  <label for=\"name\">" + Ressources.texts.get("TXT_NAME") + "</label>"
				+ "<input type=\"text\" name=\"name\" id=\"name\"><br>\n"
				+ "  <label for=\"password\">" + Ressources.texts.get("TXT_PASSWORD") + "</label>"
				+ "<input type=\"password\" name=\"password\" id=\"password\"><br>";
	}

	public String getCompany()
	{
		return company;
	}

	public String getName()
	{
		return name;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getId()
	{
		return uid;
	}

	public void setUid(String uid)
	{
		this.uid = uid;
	}

	public String getApiKey()
	{
		return apiKey;
	}

	public USERROLE getRole()
	{
		return role;
	}

	public void setRole(USERROLE role)
	{
		this.role = role;
	}

	public boolean hasRole(USERROLE role)
	{
		return this.role == role;
	}

	/**
	 * True if the user has at least one of the rights.
	 */
	public boolean hasRight(USERRIGHT... rights)
	{
		EnumSet<USERRIGHT> own = getRights();
		// With no rights given, the loop never runs and the answer is false.
		for (USERRIGHT right : rights)
		{
			if (own.contains(right))
				return true;
		}
		return false;
	}

	private EnumSet<USERRIGHT> getRights()
	{
		// A null or any other role gets no rights at all.
		if (role == USERROLE.full)
			return EnumSet.allOf(USERRIGHT.class);
		if (role == USERROLE.translator)
			return EnumSet.of(USERRIGHT.translate);
		return EnumSet.noneOf(USERRIGHT.class);
	}

	public boolean isAdmin()
	{
		return role == USERROLE.full;
	}

	/**
	 * May manage users.
	 */
	public boolean isPrivileged()
	{
		return hasRight(USERRIGHT.editusers);
	}

	/**
	 * Has every right there is.
	 */
	public boolean isSuperUser()
	{
		// Only true for role full, since only that role gets the whole set.
		return getRights().containsAll(EnumSet.allOf(USERRIGHT.class));
	}

	/**
	 * Sees every survey without being listed in a survey's access users.
	 */
	public boolean isEnabled()
	{
		return hasRight(USERRIGHT.viewallsurveys);
	}

	/**
	 * True for a login that the stored user list accepted.
	 */
	public boolean isLoggedIn()
	{
		return loggedIn;
	}

	void setLoggedIn(boolean loggedIn)
	{
		this.loggedIn = loggedIn;
	}

	/**
	 * True if the plain or hashed password matches this user's stored password.
	 */
	public boolean matchesPassword(String given)
	{
		// A user without a stored password never matches, not even an empty or null input.
		if (given == null || password == null)
			return false;
		// Both sides are brought to the "sha:" form first, so plain against plain, plain against
		// hash and hash against hash all compare the same way.
		return hashed(password).equals(hashed(given));
	}

	private static String hashed(String pw)
	{
		return pw.startsWith(HASH_PREFIX) ? pw : HASH_PREFIX + ScriptValueParser.hash(pw);
	}

	/**
	 * Same company, name and password; a plain password equals its stored hash.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof LoginID))
			return false;
		LoginID other = (LoginID) o;
		return Objects.equals(company, other.company) && Objects.equals(name, other.name)
				&& (Objects.equals(password, other.password) || matchesPassword(other.password));
	}

	@Override
	public int hashCode()
	{
		// Only company and name are hashed, because equal objects may hold the password in
		// different forms (plain or "sha:").
		return Objects.hash(company, name);
	}

	/**
	 * True for a login that the stored user list accepted (as isLoggedIn).
	 */
	public boolean isValid()
	{
		return isLoggedIn();
	}
}
