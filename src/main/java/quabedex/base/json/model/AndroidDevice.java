package quabedex.base.json.model;

/**
 * The tablet attached over adb, as shown in the admin pages; noDevice is set when none answers.
 */
public class AndroidDevice
{
	public boolean noDevice;
	public String errMsg;
	private String serial;
	private String model;

	public AndroidDevice()
	{
	}

	public AndroidDevice(String serial, String model)
	{
		this.serial = serial;
		this.model = model;
	}

	public String getDescription()
	{
		// For example, model "Tab" and serial "X1" give "Tab (X1)"; without a model the result is
		// just "(X1)".
		return (model != null ? model + " " : "") + "(" + serial + ")";
	}
}
