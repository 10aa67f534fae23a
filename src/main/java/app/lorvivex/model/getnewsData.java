/*
 * Read-only bundle of an id, a subcategory int array, a tab position, a last message number and a
 * last pub string, all set by the five-argument constructor. The empty constructor leaves them
 * zero or null, and getSubcategUser returns the stored array itself.
 */
package app.lorvivex.model;

public class getnewsData {

	private int id;
	private int[] subcateg;
	private int tabpos;
	private int lastmsg;
	private String lastpub;

	public getnewsData() {}

	public getnewsData(int i, int[] s, int t, int l, String p) {
		id = i;
		subcateg = s;
		tabpos = t;
		lastmsg = l;
		lastpub = p;
	}

	public int getId() {
		return id;
	}

	public int[] getSubcategUser() {
		return subcateg;
	}

	public int getTabPos() {
		return tabpos;
	}

	public int getLastmsg() {
		return lastmsg;
	}

	public String getLastpub() {
		return lastpub;
	}
}
