/*
 * Bundles an id, an array of news ids, a last message number and a last pub string, all fixed at
 * construction. bBroadcast is the one mutable field: it starts false under either constructor and
 * changes only through setBroadcast.
 */
package app.lorvivex.model;

public class getnewsdetailsData {

	private int id;
	private int[] idnws;
	private int lstmsg;
	private String lstpub;
    private boolean bBroadcast = false;

	public getnewsdetailsData() {}
	public getnewsdetailsData(int i, int[] newsIds, int lastMsg, String lastPub) {
		id = i;
		idnws = newsIds;
		lstmsg = lastMsg;
		lstpub = lastPub;
	}

	public int getId() 
	{
		return id;
	}

	public int[] getIdnws() 
	{
		return idnws;
	}

	public int getLstmsg() 
	{
		return lstmsg;
	}

	public String getLstpub() 
	{
		return lstpub;
	}

	public boolean getBroadcast()
    {
        return bBroadcast;
    }

    public void setBroadcast(boolean f)
    {
        bBroadcast = f;
    }
}
