/*
 * Holds a publicity id and two picture byte arrays behind getters and setters; each setter stores
 * the given reference, so caller and model share the array.
 */
package app.lorvivex.model;

public class PublicityPicsModel
{
	private int Publicity_Id;
	private byte[] Pic1;
	private byte[] Pic2;

	public int getPublicity_Id()
	{
		return Publicity_Id;
	}

	public byte[] getPic1() {

		return Pic1;
	}

	public byte[] getPic2()
	{
		return Pic2;
	}

	public void setPic1(byte[] p) {
		this.Pic1 = p;
	}

	public void setPic2(byte[] p) {
		this.Pic2 = p;
	}

	public void setPublicity_Id(int id) {
		this.Publicity_Id = id;
	}

}
