/*
 * Pairs a URL with a JSON string, both set at construction and read through getters.
 */
package app.lorvivex.model;

public class taskParams
{
	private String url;
	private String json;

	public taskParams(String u, String j)
	{
		url = u;
		json = j;
	}

	public String getUrl()
	{
		return url;
	}

	public String getJson()
	{
		return json;
	}
}
