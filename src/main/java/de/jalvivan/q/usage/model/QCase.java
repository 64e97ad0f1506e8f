package de.jalvivan.q.usage.model;

import java.util.Date;

/**
 * One interview: its case number, when it ended, whether it was finished and its length in
 * minutes.
 */
public class QCase {

	private final long lfd;
	private boolean finished;
	private Date date;
	private long duration;

	/**
	 * Only the case number is fixed; finished, date and duration stay false, null and 0 until set.
	 */
	public QCase(long p_lfd) {
		lfd = p_lfd;
	}

	public final void setFinished(boolean p_finished) {
		finished = p_finished;
	}

	public final void setDate(Date p_date) {
		date = p_date;
	}

	public final void setDuration(long p_duration) {
		duration = p_duration;
	}
}
