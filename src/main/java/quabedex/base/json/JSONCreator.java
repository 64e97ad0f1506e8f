package quabedex.base.json;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.DataEntity;
import quabedex.base.ExportWriter;
import quabedex.base.LoginID;
import quabedex.base.RessourceAccess;
import quabedex.base.SessionState;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.misc.JsonMapper;
import quabedex.html.server.AdminActionHandler;

/**
 * Builds the reporting JSON documents of a survey (action getjson).
 */
public class JSONCreator
{
	private final AdminActionHandler server;

	public JSONCreator(AdminActionHandler server)
	{
		this.server = server;
	}

	/**
	 * The document "data": a JSON array with one object of variable values per saved interview.
	 * cnd selects the interviews ("completed", "cancelled", otherwise all); additionalVars (names
	 * separated by spaces or commas) limits the variables to these and the case and respondent
	 * ids. Returns null for another document, a survey the user may not report on, or no access.
	 */
	public ExportWriter createDocument(String survey, String document, String dataFile, String cnd, String additionalVars,
			String languageFile, LoginID login)
	{
		RessourceAccess access = server.getResources();
		// Each failed check returns null, just as an unknown document does.
		if (login == null || !login.hasRight(USERRIGHT.viewreporting) || !"data".equals(document) || !access.hasSurvey(survey))
			return null;
		Set<String> names = null;
		// A null or blank additionalVars leaves names null, and then every variable is exported.
		if (additionalVars != null && !additionalVars.trim().isEmpty())
		{
			// For example, "age, sex  income" gives age, sex and income.
			names = new HashSet<String>(Arrays.asList(additionalVars.trim().split("[\\s,]+")));
			// The two id columns are kept whatever the list names.
			names.add("_caseid");
			names.add("_respid");
		}
		List<Map<String, String>> rows = new LinkedList<Map<String, String>>();
		for (String line : access.getCaseHistory(survey).getLines())
		{
			// The case key is the text before the first ';'. A line without ';' is used whole.
			SessionState state = access.loadCase(survey, line.split(";", 2)[0]);
			// Any cnd other than "completed" or "cancelled" keeps every case. Cases that fail to
			// load are skipped.
			if (state == null || ("completed".equals(cnd) && !state.isCompleted()) || ("cancelled".equals(cnd) && state.isCompleted()))
				continue;
			// Keeps the order in which the case lists its variables.
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (DataEntity e : state.getVariables())
			{
				if (names == null || names.contains(e.getName()))
					row.put(e.getName(), e.getValue());
			}
			// the case number and the respondent id the case is saved under
			row.put("_caseid", state.getRespondentKey());
			row.put("_respid", state.getCaseId());
			rows.add(row);
		}
		ExportWriter out = new ExportWriter();
		// The whole array goes out as a single line.
		out.addLine(JsonMapper.toJson(rows));
		return out;
	}
}
