/*
 * Carries an id, a picture name, a picture number and the bPicNews flag. The three-argument
 * constructor sets the flag to true, the four-argument one takes it explicitly, and the empty one
 * leaves it false; the flag alone has no setter.
 */
package app.lorvivex.model;

public class downParams
{
	private int id;
	private String picName;
	private int picNumber;
    private boolean bPicNews; //si es Pic o Logo o Avatar de un Agente o User

	public downParams() {}

	public downParams(int i, String p, int k)
	{
		id = i;
		picName = p;
		picNumber = k;
        bPicNews = true;
	}

    public downParams(int i, String p, int k, boolean bpic)
    {
        id = i;
        picName = p;
        picNumber = k;
        bPicNews = bpic;
    }

	public int getId()
	{
		return id;
	}

	public void setId(int i)
	{
		id = i;
	}

	public String getPicName()
	{
		return picName;
	}

	public void setPicName(String p)
	{
		picName = p;
	}

	public int getPicNumber()
	{
		return picNumber;
	}

	public void setPicNumber(int k)
	{
		picNumber = k;
	}

    public boolean isPicNews()
    {
       return bPicNews;
    }
}
