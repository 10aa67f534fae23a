package app.lorvivex.model;

public class downAgencyParams
{
	private int id;
	private String picName;
	private boolean bNew; // true si la agencia es nueva (insert), false si se actualiza

	public downAgencyParams(int i, String p, boolean n)
	{
		id = i;
		picName = p;
		bNew = n;
	}

	public int getId()
	{
		return id;
	}

	public String getPicName()
	{
		return picName;
	}

	public boolean getNew()
	{
		return bNew;
	}
}
