package quabedex.base;

/**
 * A grid of items (GridItems, rows) and labels (GridLabels, columns): the single grid
 * (ScreenQuestion) and the multi grid (MultiGridQuestion).
 */
public abstract class GridQuestion extends Question
{
	protected final ScriptBlock items;
	protected final ScriptBlock columns;

	protected GridQuestion(QuestionDefinition p_def) {
		super(p_def);
		// Both are built here, so getItems() and getColumns() never return null.
		items = gridItems(p_def, script);
		columns = gridLabels(p_def, script);
	}

	private static ScriptBlock gridItems(QuestionDefinition p_def, SurveyScript p_script) {
		if (p_def.getGridItems() != null) {
			return p_def.getGridItems();
		}
		return new ScriptBlock(p_def.getQuestionName(), new quabedex.base.tokenizer.Token[0], p_def.getQuestionName(), p_script, null, true);
	}

	private static ScriptBlock gridLabels(QuestionDefinition p_def, SurveyScript p_script) {
		ScriptBlock out = null;
		// Label blocks are merged into the first non-null one, in order; null entries are skipped.
		for (ScriptBlock block : p_def.getGridLabels()) {
			if (block == null) {
				continue;
			}
			if (out == null) {
				out = block;
			} else {
				// The first block itself is extended, so it ends up holding every label.
				out.addAll(block);
			}
		}
		if (out == null) {
			// With no label block at all, columns is an empty block rather than null.
			out = new ScriptBlock(p_def.getQuestionName(), new quabedex.base.tokenizer.Token[0], p_def.getQuestionName(), p_script, null, false);
		}
		return out;
	}

	public final ScriptBlock getItems() {
		return items;
	}

	public final ScriptBlock getColumns() {
		return columns;
	}

	@Override
	protected void initLabels() {
		// Items and columns are both initialised, so their texts can be evaluated when rendered.
		items.init(script);
		columns.init(script);
	}

	/** a missing answer in a grid is reported as a missing item */
	@Override
	public String check() {
		String msg = super.check();
		// Only the generic missing message is replaced; other messages pass through unchanged.
		if (msg != null && msg.equals(script.getMissingText())) {
			// Stored in error as well as returned.
			error = script.getItemMissingText();
			return error;
		}
		return msg;
	}

	/** opens the grid's table with its row of column labels */
	protected void renderGridHeader(StringBuilder p_out) {
		// The empty first cell leaves room for the row column.
		p_out.append("<table class=\"qgrid\">\n<tr><td></td>");
		for (LabelEntry column : columns.getLabels()) {
			// Each label text is evaluated on every render.
			p_out.append("<th>").append(evaluate(column.getText())).append("</th>");
		}
		p_out.append("</tr>\n");
	}
}
