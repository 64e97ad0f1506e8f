package quabedex.base;

/**
 * Gives the column mapping of a stored column map: its variable lines, without the "__" lines
 * (maximum column, missing code, excluded names).
 */
public class ColmapProvider
{
	private final Colmap stored;

	public ColmapProvider(RessourceAccess p_access, Colmap p_stored) {
		this.stored = p_stored;
	}

	public final Colmap getMapping() {
		// A new map on each call. A null stored map gives an empty one.
		Colmap mapping = new Colmap();
		if (stored != null) {
			for (String line : stored.getLines()) {
				// The "__" test ignores leading blanks, but the line is copied as it stands.
				if (!line.trim().startsWith("__")) {
					mapping.add(line);
				}
			}
		}
		return mapping;
	}
}
