/*
 * Records a counted entry for a news id with date and type strings; the three-argument constructor
 * starts Count at 1 and Backup at "0". compareTo orders by Id descending, so sorting puts the
 * highest Id first, and toString yields only NewsId.
 */
package app.lorvivex.model;

public class NewsFavLikedModel implements Comparable<NewsFavLikedModel>
{
	public int Id;
	public int NewsId;
	public String Date;
	public String Type;
	public int Count;
	public String Backup;

	public NewsFavLikedModel()
	{

	}

	public NewsFavLikedModel(int newsId, String date, String type)
	{
		this.NewsId = newsId;
		this.Date = date;
		this.Type = type;
		this.Count = 1;
		this.Backup = "0";
	}

	public int compareTo(NewsFavLikedModel another)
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
		return String.format("%s", this.NewsId);
	}
}
