package quabedex.base;

/**
 * mailbox NAME = ("host", "user", "password") or ("host", "address", "user", "password"): the SMTP
 * account the sendmail action sends from ("host" or "host:port").
 */
public class Mailbox
{
	private final SurveyScript script;
	private final String name;
	private final String host;
	private final String address;
	private final String user;
	private final String password;

	public Mailbox(SurveyScript p_script, String p_name, String p_host, String p_address, String p_user, String p_password) {
		this.script = p_script;
		this.name = p_name;
		this.host = p_host;
		this.address = p_address;
		this.user = p_user;
		this.password = p_password;
	}

	/** checks the definition once the script is read */
	public final void init() {
		// This only logs. The mailbox is still kept, and init never throws for a bad definition.
		if (host == null || host.trim().isEmpty()) {
			script.getLogger().error("Mailbox " + name + ": host missing");
		}
		if (address == null || !address.contains("@")) {
			script.getLogger().warning("Mailbox " + name + ": sender address '" + address + "' is no mail address");
		}
	}

	public final String getHost() {
		return host;
	}

	public final String getAddress() {
		return address;
	}

	public final String getUser() {
		// A null user or password becomes an empty string, so callers need no null check.
		return user == null ? "" : user;
	}

	public final String getPassword() {
		return password == null ? "" : password;
	}
}
