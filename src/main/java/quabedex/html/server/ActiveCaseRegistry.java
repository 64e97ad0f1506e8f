package quabedex.html.server;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.html.qview.HtmlSurveyPage;

/**
 * The interviews running on this server, each with the id of the HTTP session it belongs to.
 */
public class ActiveCaseRegistry
{
	/**
	 * LinkedHashMap keeps the order of first registration, so all lists come out oldest first.
	 */
	private final Map<HtmlSurveyPage, String> pages = new LinkedHashMap<HtmlSurveyPage, String>();
	private int totalInterviews;

	/**
	 * Registering a page again moves it to the new session. It is neither counted twice nor moved
	 * in the order.
	 */
	public synchronized void register(HtmlSurveyPage page, String sessionId)
	{
		if (!pages.containsKey(page))
			totalInterviews++;
		pages.put(page, sessionId);
		page.updateSessionPage(sessionId);
	}

	public synchronized void remove(HtmlSurveyPage page)
	{
		// Removal does not lower totalInterviews.
		pages.remove(page);
	}

	public synchronized LinkedList<HtmlSurveyPage> getActiveCases()
	{
		// A copy, so callers can iterate while pages are registered or removed.
		return new LinkedList<HtmlSurveyPage>(pages.keySet());
	}

	public synchronized List<HtmlSurveyPage> getActiveCases(String survey)
	{
		List<HtmlSurveyPage> list = new LinkedList<HtmlSurveyPage>();
		for (HtmlSurveyPage page : pages.keySet())
		{
			// A null survey matches nothing and gives an empty list.
			if (survey != null && survey.equals(page.getSurveyId()))
				list.add(page);
		}
		return list;
	}

	/**
	 * The interview with the case number; a null or empty session id matches any session. A request
	 * of the interview's own session counts as activity.
	 */
	public synchronized HtmlSurveyPage find(String survey, String lfd, String sessionId)
	{
		for (Map.Entry<HtmlSurveyPage, String> e : pages.entrySet())
		{
			HtmlSurveyPage page = e.getKey();
			if (survey != null && survey.equals(page.getSurveyId()) && lfd != null && lfd.equals(page.getRespondentKey())
					&& (sessionId == null || sessionId.isEmpty() || sessionId.equals(e.getValue())))
			{
				// Only a request that has a session id counts as activity. A lookup without one
				// leaves the idle time unchanged.
				if (sessionId != null && !sessionId.isEmpty())
					page.updateSessionPage(sessionId);
				return page;
			}
		}
		return null;
	}

	public synchronized HtmlSurveyPage findByRespondentId(String survey, String respondentId)
	{
		for (HtmlSurveyPage page : pages.keySet())
		{
			if (survey != null && survey.equals(page.getSurveyId()) && respondentId != null
					&& respondentId.equals(page.getCaseId()))
				return page;
		}
		return null;
	}

	/**
	 * Interviews of the respondent that run in another session.
	 */
	public synchronized List<HtmlSurveyPage> findConflicts(String survey, String respondentId, String sessionId)
	{
		List<HtmlSurveyPage> list = new LinkedList<HtmlSurveyPage>();
		for (Map.Entry<HtmlSurveyPage, String> e : pages.entrySet())
		{
			HtmlSurveyPage page = e.getKey();
			// A null sessionId makes every running interview of the respondent a conflict.
			if (survey != null && survey.equals(page.getSurveyId()) && respondentId != null
					&& respondentId.equals(page.getCaseId()) && (sessionId == null || !sessionId.equals(e.getValue())))
				list.add(page);
		}
		return list;
	}

	/**
	 * Interviews idle for longer than the given number of seconds.
	 */
	public synchronized List<HtmlSurveyPage> collectTimedOut(int seconds)
	{
		// The 1000L makes the product a long, so large second counts cannot overflow int. For
		// example 3600 gives now − 3,600,000 ms.
		long limit = System.currentTimeMillis() - seconds * 1000L;
		List<HtmlSurveyPage> list = new LinkedList<HtmlSurveyPage>();
		for (HtmlSurveyPage page : pages.keySet())
		{
			// Strictly earlier than the limit; a page last active exactly at the limit stays.
			if (page.getLastActivityTime() < limit)
				list.add(page);
		}
		return list;
	}

	/**
	 * Interviews registered since the server started.
	 */
	public synchronized int getTotalInterviews()
	{
		return totalInterviews;
	}

	public synchronized int getCurrentInterviews()
	{
		return pages.size();
	}
}
