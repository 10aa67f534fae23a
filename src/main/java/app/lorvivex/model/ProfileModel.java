/*
 * Stores a profile's integer settings for connection, news, header picture, detail picture, news
 * count and media quality, plus a user id and two strings. The six-argument constructor fills only
 * those settings, leaving Id and Mobuser_Id at 0 and Created and Modified null until assigned
 * directly. Getters cover Id and the six settings only.
 */
package app.lorvivex.model;

public class ProfileModel
{
    public int Id;
    public int Conn_Mode;
	public int News_Mode;
    public int News_Header_Pic_Mode;
    public int News_Detail_Pic_Mode;
    public int New_Count;
    public int Media_qlt;
	public int Mobuser_Id;
	public String Created;
	public String Modified;

    public ProfileModel()
	{

	}

	public ProfileModel(int _ConnMode, int _NewsMode, int _HeaderPicMode, int _DetailPicMode, int _NewCount, int _MediaQlt)
	{
		Conn_Mode = _ConnMode;
		News_Mode = _NewsMode;
		News_Header_Pic_Mode = _HeaderPicMode;
		News_Detail_Pic_Mode = _DetailPicMode;
		New_Count = _NewCount;
		Media_qlt = _MediaQlt;
	}

    public int getId()
	{
		return this.Id;
	}

    public int getConn_Mode()
    {
        return this.Conn_Mode;
    }

	public int getNews_Mode()
	{
		return this.News_Mode;
	}

    public int getNews_Header_Pic_Mode()
	{
		return this.News_Header_Pic_Mode;
	}

    public int getNews_Detail_Pic_Mode()
	{
		return this.News_Detail_Pic_Mode;
	}

    public int getNew_Count()
    {
        return this.New_Count;
    }

    public int getMedia_qlt()
    {
        return this.Media_qlt;
    }
}
