package quabedex.base.json.model;

/**
 * The JSON body of a login request.
 */
public class PayloadLogin
{
	private String company;
	private String name;
	private String password;

	public String getCompany()
	{
		return company;
	}

	public String getName()
	{
		return name;
	}

	public String getPassword()
	{
		return password;
	}
}
