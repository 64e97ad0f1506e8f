package quabedex.base;

import quabedex.base.enums.IDSTATE;

/**
 * A respondent id to assign: mode 1 uses the one-time list respo.lst, mode 2 the reusable list
 * respm.lst. assignId() fills lfd, state and assigned.
 */
public class IdAssignment
{
	public String id;
	/**
	 * 1 or 2, choosing the list as in the class comment.
	 */
	public int mode;
	public long lfd;
	public boolean assigned;
	public IDSTATE state;
}
