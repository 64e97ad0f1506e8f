package de.jalvivan.q.maildispatcher;

import quabedex.base.enums.IDSTATE;

/**
 * State of one respondent id: from the one-use list its state, from the multi-use list whether
 * data exists and how many interviews were broken off or completed.
 */
public class IdStateResponse {

	private String id;
	private IDSTATE state;
	/**
	 * The boxed fields stay null when unset. The state constructor leaves multi and the counts
	 * null, and the multi constructor leaves state null.
	 */
	private Boolean multi;
	private Boolean dataAvailable;
	private Integer breakCount;
	private Integer completeCount;

	public IdStateResponse(String p_id, IDSTATE p_state) {
		id = p_id;
		state = p_state;
	}

	public IdStateResponse(String p_id, boolean p_multi) {
		id = p_id;
		multi = p_multi;
	}

	public final void setDataAvailable(boolean p_dataAvailable) {
		dataAvailable = p_dataAvailable;
	}

	public final void setBreakCount(int p_breakCount) {
		breakCount = p_breakCount;
	}

	public final void setCompleteCount(int p_completeCount) {
		completeCount = p_completeCount;
	}
}
