package quabedex.html.server;

import java.util.Comparator;
import java.util.Map;

import quabedex.base.json.model.SurveyOrder;

/**
 * Orders survey names for a user's survey list: the surveys the user opened last come first, the others
 * follow by name.
 */
public final class SurveyOrderComparator implements Comparator<String>
{
	private final SurveyOrder order;
	private final String uid;

	public SurveyOrderComparator(SurveyOrder order, String uid)
	{
		this.order = order;
		this.uid = uid;
	}

	@Override
	public int compare(String a, String b)
	{
		// A survey without a stored time counts as 0 and so follows every survey with a later
		// time; equal times fall back to the name, ignoring case.
		long ta = lastAccess(a), tb = lastAccess(b);
		if (ta != tb)
			return ta > tb ? -1 : 1;
		return a.compareToIgnoreCase(b);
	}

	private long lastAccess(String survey)
	{
		// Without an order or a user every time is 0, so the list is by name only.
		if (order == null || uid == null)
			return 0;
		Map<String, Long> times = order.get(survey);
		Long time = times == null ? null : times.get(uid);
		return time == null ? 0 : time.longValue();
	}
}
