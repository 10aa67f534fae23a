/*
 * Bundles a picture byte array with a text string; the constructor stores both references as
 * given.
 */
package app.lorvivex.model;

public class Data {
	
	public byte[] pic;
	public String txt;
	
	public Data(byte[] p, String t)
	{
		pic = p;
		txt = t;
	}
}
