/*
 * Links one category id to one publicity id, both stored as longs.
 */
package app.lorvivex.model;

public class PublicityCatModel {
	public long Category_Id;
	public long Publicity_Id;
}
