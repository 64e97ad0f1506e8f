package quabedex.base;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;

/**
 * readdatafile("file", key): the file of the survey is a ";" separated table whose first line
 * names the variables; the row whose first field equals the key (a variable's text or the text
 * as written) gives the variables their values.
 */
final class ReadDataFileAction extends ScriptAction {
	private final String surveyId;
	private final String file;
	private final String key;
	private final RessourceAccess repository;

	ReadDataFileAction(String surveyId, String file, String key, RessourceAccess repository, SurveyScript script) {
		this.surveyId = surveyId;
		this.file = file;
		this.key = key;
		this.repository = repository;
	}

	@Override
	void execute(SurveyScript script) {
		ExportWriter lines = repository.readFile(surveyId, file);
		// A missing or empty file is logged, and the variables are left unchanged.
		if (lines == null || lines.isEmpty()) {
			script.logError("readdatafile: file not found: " + file);
			return;
		}
		Variable2 keyVar = script.getVariable(key);
		// A key naming a variable uses that variable's text; otherwise the key is taken literally.
		String keyText = keyVar != null ? keyVar.getText() : key;
		// opencsv splits on ';' and handles quoted fields containing the separator.
		CSVParser parser = new CSVParserBuilder().withSeparator(';').build();
		try {
			String[] header = null;
			for (String line : lines.getLines()) {
				String[] fields = parser.parseLine(line);
				// The first line is always the header, even if its first field equals the key.
				if (header == null) {
					header = fields;
				} else if (fields.length > 0 && fields[0].equals(keyText)) {
					Map<String, String> values = new LinkedHashMap<String, String>();
					// Column 0 is the key and is skipped; the loop stops at the shorter of header
					// and row. Header "id;a;b" with row "7;x" sets only a.
					for (int i = 1; i < header.length && i < fields.length; i++) {
						values.put(header[i], fields[i]);
					}
					script.setVariableValues(values);
					// Only the first matching row is used.
					return;
				}
			}
		} catch (IOException e) {
			// A parse error is logged and sets nothing, because values are set only on a match.
			script.logError("readdatafile " + file + ": " + e.getMessage());
		}
	}
}
