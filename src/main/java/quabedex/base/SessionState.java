/*
 * Snapshots a running interview for saving and hands the saved values back for restore. The public
 * constructor reads the script: variable texts, the main block's states and path, data entities,
 * progress, screen order, display counts and visited screens. It also takes the language history,
 * question counts, answered questions, next-screen jumps and exported names. Map-backed states
 * come back as fresh DataEntity lists, while the list and map getters return the live collections,
 * so changes through them alter the state. clearQuestion and setVariable change the held state
 * afterwards.
 */
package quabedex.base;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.json.model.NextScreenJump;

/**
 * The saved state of one interview (case): who and where (respondent key, case id, current page,
 * start parameters, language), the collected data text, and the script state that
 * SurveyScript.restore() replays (variables, block and question states, path, progress, screen
 * order and counters). Stored as JSON by FileRessourceAccess. As in HtmlSurveyPage, the case id is
 * the respondent id and the respondent key is the case number (lfd) the case is saved under.
 */
public class SessionState
{
	private String survey;
	private String respondentKey;
	private String caseId;
	private String currentPage;
	private String parameterList;
	private String language;
	private String data;
	private String pendingData;
	private int breakCount;
	private boolean completed;
	private long lastSaved;

	/**
	 * Variable name to value text, in the order the script lists its variables.
	 */
	private Map<String, String> variables = new LinkedHashMap<String, String>();
	private Map<String, String> blockStates = new LinkedHashMap<String, String>();
	private Map<String, String> questionStates = new LinkedHashMap<String, String>();
	private String path;
	private String progress;
	private String screenOrder;
	private List<String> languages = new LinkedList<String>();
	private Map<String, Integer> questionCounts = new LinkedHashMap<String, Integer>();
	private List<String> answeredQuestions = new LinkedList<String>();
	private Map<String, Integer> screenCounts = new LinkedHashMap<String, Integer>();
	private List<String> visitedScreens = new LinkedList<String>();
	private List<NextScreenJump> nextScreenJumps = new LinkedList<NextScreenJump>();
	private List<String> exportedNames = new LinkedList<String>();

	/** for a case read from its file: what the file lacks stays empty */
	private SessionState()
	{
	}

	/**
	 * Takes a snapshot of the running interview.
	 */
	public SessionState(SurveyScript script, String currentPage, String data, String pendingData, String caseId,
			int breakCount, boolean completed)
	{
		this.survey = script.getSurveyId();
		this.currentPage = currentPage;
		this.data = data;
		this.pendingData = pendingData;
		this.caseId = caseId;
		this.breakCount = breakCount;
		this.completed = completed;
		// The respondent key comes from the script's repository, not from a parameter.
		this.respondentKey = script.repository.getRespondentKey();
		String[] params = script.getSelectedNames();
		// A null name array yields an empty parameter list rather than null.
		this.parameterList = params != null ? String.join(" ", params) : "";

		for (Variable2 var : script.getVariables())
		{
			variables.put(var.getName(), var.getValueText());
		}
		// Without a main block no block states are kept and path stays null.
		if (script.mainBlock != null)
		{
			blockStates.putAll(script.mainBlock.getBlockStates());
			path = script.mainBlock.getPath();
		}
		for (DataEntity entity : script.getDataEntities())
		{
			questionStates.put(entity.getName(), entity.getValue());
		}
		// The progress value is stored in parentheses, e.g. 40 as "(40)".
		progress = "(" + script.getProgressBar().getValue() + ")";
		StringBuilder order = new StringBuilder("(");
		for (Screen2 screen : script.getScreens().values())
		{
			int pos = screen.getOrder();
			// Negative positions get their own parentheses: orders 3, -1 and 5 give "(3 (-1) 5)"
			// once the trim drops the trailing space; no screens gives "()".
			order.append(pos < 0 ? "(" + pos + ")" : String.valueOf(pos)).append(' ');
			// Only screens shown at least once get a count entry.
			if (screen.getDisplayCount() > 0)
				screenCounts.put(screen.getName(), Integer.valueOf(screen.getDisplayCount()));
			if (screen.isVisited())
				visitedScreens.add(screen.getName());
		}
		screenOrder = order.toString().trim() + ")";
		languages.addAll(script.getLanguageHistory());
		// The current language is the last one of the history, or null when the history is empty.
		language = languages.isEmpty() ? null : languages.get(languages.size() - 1);
		for (Question question : script.getQuestions().values())
		{
			// Null and zero counts are left out.
			if (question.getCount() != null && question.getCount().intValue() > 0)
				questionCounts.put(question.getName(), question.getCount());
			if (question.isAnswered())
				answeredQuestions.add(question.getName());
		}
		nextScreenJumps.addAll(script.getNextScreenJumps());
		exportedNames.addAll(script.getExportedNames());
	}

	public String getSurvey()
	{
		return survey;
	}

	public String getRespondentKey()
	{
		return respondentKey;
	}

	public String getCaseId()
	{
		return caseId;
	}

	public String getCurrentPage()
	{
		return currentPage;
	}

	/**
	 * The start parameters of the interview, separated by spaces.
	 */
	public String getParameterList()
	{
		// A state built by the private constructor may hold null here; callers get "" instead.
		return parameterList != null ? parameterList : "";
	}

	public String getLanguage()
	{
		return language;
	}

	public String getData()
	{
		return data;
	}

	public String getPendingData()
	{
		return pendingData;
	}

	public int getBreakCount()
	{
		return breakCount;
	}

	public boolean isCompleted()
	{
		return completed;
	}

	void setCompleted(boolean completed)
	{
		this.completed = completed;
	}

	public long getLastSaved()
	{
		return lastSaved;
	}

	void setLastSaved(long lastSaved)
	{
		this.lastSaved = lastSaved;
	}

	/**
	 * Drops the question's state, answered mark and count; screen counts and visited screens stay
	 * as they are.
	 */
	void clearQuestion(String questionId)
	{
		questionStates.remove(questionId);
		answeredQuestions.remove(questionId);
		questionCounts.remove(questionId);
	}

	public List<DataEntity> getVariables()
	{
		// Each call builds new entities from the map, so changing the returned list leaves the
		// state unchanged.
		return toEntities(variables);
	}

	public Iterator<DataEntity> getBlockStates()
	{
		return toEntities(blockStates).iterator();
	}

	public Iterator<DataEntity> getQuestionStates()
	{
		return toEntities(questionStates).iterator();
	}

	public String getPath()
	{
		return path;
	}

	public String getProgress()
	{
		return progress;
	}

	public String getScreenOrder()
	{
		return screenOrder != null ? screenOrder : "";
	}

	public List<String> getLanguages()
	{
		return languages;
	}

	public Map<String, Integer> getQuestionCounts()
	{
		return questionCounts;
	}

	public List<String> getAnsweredQuestions()
	{
		return answeredQuestions;
	}

	public Map<String, Integer> getScreenCounts()
	{
		return screenCounts;
	}

	public List<String> getVisitedScreens()
	{
		return visitedScreens;
	}

	public List<NextScreenJump> getNextScreenJumps()
	{
		return nextScreenJumps;
	}

	public List<String> getExportedNames()
	{
		return exportedNames;
	}

	private static List<DataEntity> toEntities(Map<String, String> map)
	{
		List<DataEntity> list = new LinkedList<DataEntity>();
		for (Map.Entry<String, String> e : map.entrySet())
		{
			list.add(new DataEntity(e.getKey(), e.getValue()));
		}
		return list;
	}

	/** sets a variable's saved value (an admin's edit of a case) */
	public void setVariable(String name, String value)
	{
		// A new name is appended after the existing ones; a known name keeps its place and gets
		// the new value.
		variables.put(name, value);
	}
}
