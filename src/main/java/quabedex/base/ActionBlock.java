package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * A named or attached list of actions ("actionblock NAME = {...}", the ...actionblock commands).
 * The actions are built when the script is read completely (init), so they may name anything the
 * script defines.
 */
public class ActionBlock implements NamedObject
{
	private final String name;
	private final Token[] body;
	private SurveyScript script;
	private CommandList commands;

	public ActionBlock(String p_name, Token[] p_body, SurveyScript p_script) {
		this.name = p_name;
		this.body = p_body;
		this.script = p_script;
	}

	@Override
	public final String getName() {
		return name;
	}

	public final void init(SurveyScript p_script) {
		this.script = p_script;
		// Built once; a later init only swaps the script.
		if (commands == null) {
			commands = new CommandList(body, p_script);
		}
	}

	public final void execute() {
		// Builds the commands first when execute comes before init.
		init(script);
		commands.execute(script);
	}

	public final void close() {
		// A block never built has nothing to close.
		if (commands != null) {
			commands.close();
		}
	}
}
