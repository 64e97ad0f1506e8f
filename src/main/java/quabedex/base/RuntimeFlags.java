package quabedex.base;

/**
 * How this installation runs. The licence check is always on.
 */
public final class RuntimeFlags
{
	private RuntimeFlags()
	{
	}

	/** started as a standalone program (system property quabedex.standalone), not inside the servlet container */
	public static boolean isStandalone()
	{
		// True only when the property is set to "true" in any case; unset gives false.
		return Boolean.getBoolean("quabedex.standalone");
	}

	/** a CAPI install on a laptop or tablet (system property quabedex.capi) */
	public static boolean isCapi()
	{
		return Boolean.getBoolean("quabedex.capi");
	}

	/**
	 * These flags are fixed and give the same answer on every call.
	 */
	public static boolean isAndroidEnabled()
	{
		return true;
	}

	public static boolean isUsageReportingDisabled()
	{
		return false;
	}

	public static boolean isLfdRangeEnabled()
	{
		return true;
	}

	public static boolean isLicenseCheckEnabled()
	{
		return true;
	}
}
