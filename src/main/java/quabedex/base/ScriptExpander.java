package quabedex.base;

import java.util.LinkedList;

import quabedex.base.tokenizer.GroupToken;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenizerException;

/**
 * Reads a script command by command, as the script engine sees it: comments and blank lines are
 * dropped and each command, also one written over several lines, comes as one line. Given a group,
 * the statements of the group are read instead.
 */
public class ScriptExpander implements LineReader
{
	private final LinkedList<String> lines = new LinkedList<String>();

	public ScriptExpander(ExportWriter p_script, GroupToken p_group)
	{
		if (p_group != null)
		{
			for (Token statement : p_group.getContent())
				lines.add(statement.getText());
		}
		else if (p_script != null)
		{
			// The lines are joined so a command spanning several lines is read as one.
			DefinitionReader reader = new DefinitionReader(String.join("\n", p_script.getLines()), null);
			while (reader.hasNext())
			{
				DefinitionEntry entry = reader.next();
				try
				{
					lines.add(Token.join(entry.tokenize()));
				}
				catch (TokenizerException e)
				{
					// A command that cannot be tokenized is kept as a comment line carrying the
					// error.
					lines.add("// " + e.getMessage());
				}
			}
		}
	}

	@Override
	public String readLine()
	{
		// Null once all lines are read.
		return lines.poll();
	}
}
