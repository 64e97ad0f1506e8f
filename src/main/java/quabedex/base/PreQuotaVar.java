package quabedex.base;

/**
 * prequotavar PQ.FIELD: a prequota of the CATI system whose cell is given by the address field
 * FIELD of the current address (variable cati.address.FIELD). Its value is that field's value.
 */
public class PreQuotaVar extends DerivedVariable
{
	private final String addressField;

	public PreQuotaVar(String p_prequota, String p_field, SurveyScript p_script) {
		super(p_prequota, VARTYPE.QUOTA, p_script);
		this.addressField = p_field;
	}

	public final String getAddressField() {
		return addressField;
	}

	private Variable2 field() {
		// Looked up at each read, so the value follows the current address.
		return script.getVariable("cati.address." + addressField);
	}

	@Override
	public Value getValue() {
		Variable2 field = field();
		// Without that field the value is missing and the text is empty.
		return field == null ? new Value() : field.getValue();
	}

	@Override
	public String getText() {
		Variable2 field = field();
		return field == null ? "" : field.getText();
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
}
