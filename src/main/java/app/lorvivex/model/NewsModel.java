/*
 * Carries one news item's text, picture bytes, media list and related ids. Natural ordering is by
 * TimeStamp descending: entries stamped 200 and 100 sort as 200 then 100, while equal stamps
 * compare as 0 with no further tie-break. toString returns only NewsId, and the two-argument
 * constructor fills just Header and Brief.
 */
package app.lorvivex.model;

public class NewsModel implements Comparable<NewsModel>
{
	public int Id;
	public int NewsId;
	public long TimeStamp;
	public String Brief;
	public String Header;
	public byte[] Pic1;
	public int PicsQty;
	public String[] Medias;
    public String Detail;
    public int Agency_Id;
    public int Subcategory_Id;
    public int Status;
	public String Editor;
	public String Date;
	public String IsDelete;
	public String Backup;
	
	public NewsModel()
	{

	}

	public NewsModel(String header, String brief)
	{
		this.Header = header;
		this.Brief = brief;
	}

	public int compareTo(NewsModel another)
	{
		if(TimeStamp > another.TimeStamp)
		{
			return -1;
		}
		else if (TimeStamp < another.TimeStamp)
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
