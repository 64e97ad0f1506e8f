package quabedex.base.misc;

import java.net.Proxy;
import java.util.Date;
import java.util.Objects;

import licenseserver.LicenseServer;

/**
 * A licence as the licence server reports it: the key, the licensee, the installation number and the
 * time left.
 */
public class LicenseInformation
{
	public String key;
	public String company;
	public long lfd;
	/** milliseconds left; 0 unknown or expired, negative when the server could not be reached */
	public long timeRemaining;
	public Date expirationDate;

	public LicenseInformation(String p_key, long p_timeRemaining)
	{
		key = p_key;
		timeRemaining = p_timeRemaining;
		// Fixed at construction time. A negative or zero timeRemaining gives a date that is now or
		// already past.
		expirationDate = new Date(new Date().getTime() + p_timeRemaining);
	}

	/**
	 * Asks the licence server about the key; a passive query only reads and does not register the
	 * installation.
	 */
	public static LicenseInformation query(Proxy p_proxy, String p_key, boolean p_passive)
	{
		// The server's value is taken as it is, so its zero and negative meanings carry over to
		// timeRemaining.
		return new LicenseInformation(p_key, LicenseServer.query(p_key, p_passive));
	}

	/** the backup copy of the licence information; none is kept, since nothing is activated here */
	public static LicenseInformation loadBackup()
	{
		return null;
	}

	/** registers this installation at the licence server; true if the server accepted it */
	public boolean activate()
	{
		return LicenseServer.activate(key, company, lfd);
	}

	@Override
	public boolean equals(Object p_other)
	{
		if (!(p_other instanceof LicenseInformation))
			return false;
		LicenseInformation other = (LicenseInformation) p_other;
		// timeRemaining and expirationDate are left out, so two queries of the same licence at
		// different times are equal.
		return Objects.equals(key, other.key) && Objects.equals(company, other.company) && lfd == other.lfd;
	}

	@Override
	public int hashCode()
	{
		// Uses the same fields as equals, as the hashCode contract requires.
		return Objects.hash(key, company, Long.valueOf(lfd));
	}
}
