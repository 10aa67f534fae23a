/*
 * Counted entry for a PubId with date and type; the three-argument constructor starts Count at 1.
 * compareTo sorts by Id descending, as NewsFavLikedModel does, and toString gives only PubId.
 */
package app.lorvivex.model;

public class PubStadModel implements Comparable<PubStadModel>
{
	public int Id;
	public int PubId;
	public String Date;
	public String Type;
	public int Count;

	public PubStadModel()
	{

	}

	public PubStadModel(int pid, String date, String type)
	{
		this.PubId = pid;
		this.Date = date;
		this.Type = type;
		this.Count = 1;
	}

	public int compareTo(PubStadModel another)
	{
		if(Id > another.Id)
		{
			return -1;
		}
		else if (Id < another.Id)
		{
			return 1;
		}

		return 0;
	}

	public String toString()
	{
		return String.format("%s", this.PubId);
	}
}
