package quabedex.base;

/**
 * The resource access that the global texts and templates are bound to (Ressources.map).
 */
public class RessourceMap
{
	private final RessourceAccess access;

	/**
	 * Keeps the accessor it was built with for its whole life; the field is final.
	 */
	public RessourceMap(RessourceAccess access)
	{
		this.access = access;
	}
}
