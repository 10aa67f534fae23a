/*
 * Pairs a type string with a version number; the no-argument constructor leaves both unset.
 */
package app.lorvivex.model;

public class SyncModel
{
	public String Type;
	public int Version;

	public SyncModel(String t, int v)
	{
		this.Type = t;
		this.Version = v;
	}

	public SyncModel()
	{

	}
}
