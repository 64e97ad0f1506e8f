package quabedex.base;

/**
 * The progress bar of the interview pages: value out of maximum, drawn width pixels wide
 * (pbarmax, changepbar, autochangepbar).
 */
public class ProgressBar
{
	private int width;
	private int maximum;
	private int value;

	public final void setWidth(int p_width) {
		this.width = p_width;
	}

	public final void setMaximum(int p_maximum) {
		this.maximum = p_maximum;
	}

	public final void setValue(int p_value) {
		this.value = p_value;
	}

	public final int getValue() {
		return value;
	}

	/** the bar as HTML; "" without a maximum */
	public final String getText() {
		if (maximum <= 0) {
			return "";
		}
		// Clamps value to 0..maximum so the inner bar never goes negative and never grows wider
		// than the outer one.
		int shown = Math.max(0, Math.min(value, maximum));
		int percent = shown * 100 / maximum;
		// Integer division truncates. With width 200, maximum 40 and value 10, this gives 25% and
		// an inner bar 50px wide; value 1 of 3 shows 33%.
		return "<div class=\"pbar\" style=\"width:" + width + "px\"><div class=\"pbarvalue\" style=\"width:" + (width * shown / maximum)
				+ "px\"></div></div><span class=\"pbartext\">" + percent + "%</span>";
	}
}
