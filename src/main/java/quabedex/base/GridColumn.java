package quabedex.base;

/** A column of a grid row layout; type 4 columns are separator columns that take no cell. */
public class GridColumn
{
	/**
	 * Fixed at construction; a value of 4 tells layout code to skip this column for cells.
	 */
	private final int type;

	public GridColumn(int p_type) {
		this.type = p_type;
	}

	public final int getType() {
		return type;
	}
}
