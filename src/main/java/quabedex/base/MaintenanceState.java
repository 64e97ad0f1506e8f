package quabedex.base;

/**
 * Whether the server takes requests or answers with the maintenance page.
 */
public class MaintenanceState extends SyncFlag
{
	public MaintenanceState(boolean p_available)
	{
		super(p_available);
	}

	public boolean isAvailable()
	{
		// True means requests are served, false means the maintenance page is shown.
		return get();
	}
}
