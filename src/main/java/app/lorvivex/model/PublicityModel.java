/*
 * Holds one publicity entry's text, contact and media fields. Unlike the other comparable models
 * here, compareTo orders by Id ascending, so id 3 sorts before id 7.
 */
package app.lorvivex.model;

public class PublicityModel implements Comparable<PublicityModel>{
	public String Expiration;
	public String Name;
	public String Address;
	public int Id;
	public int Position;
	public String Abstrac;
	public String Description;
	public String Schedule;
	public String LastShow;
	public String Url;
	public String Business_Phone;
	public String[] Medias;

	public int compareTo(PublicityModel another)
	{
		if(this.Id > another.Id)
		{
			return 1;
		}
		else if (this.Id < another.Id)
		{
			return -1;
		}

		return 0;
	}
}
