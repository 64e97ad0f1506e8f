/*
 * STAND-IN: the licence server that quabedex.base.misc.LicenseInformation asks (query) and registers with
 * (activate). This installation holds no licence: the stand-in answers every query with no time left
 * (unknown or expired) and refuses every activation, so the server runs in demo mode. No key, flag, date,
 * setting or start changes these answers.
 */
package licenseserver;

public final class LicenseServer
{
	private LicenseServer()
	{
	}

	/** milliseconds of licence time left for the key; 0 means unknown or expired */
	public static long query(String p_key, boolean p_passive)
	{
		return 0L;
	}

	/** registers the installation under the key; true if the server accepted it */
	public static boolean activate(String p_key, String p_company, long p_lfd)
	{
		return false;
	}
}
