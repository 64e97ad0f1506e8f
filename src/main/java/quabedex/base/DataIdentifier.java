package quabedex.base;

/**
 * One data record (case) stored for a multi-use respondent id.
 */
public class DataIdentifier {

	/** case number of the record */
	public final long lfd;
	/** the interview of this record was broken off */
	public final boolean isBrkDat;

	/**
	 * The fields are final; a record cannot change once made.
	 */
	public DataIdentifier(long p_lfd, boolean p_isBrkDat) {
		lfd = p_lfd;
		isBrkDat = p_isBrkDat;
	}
}
