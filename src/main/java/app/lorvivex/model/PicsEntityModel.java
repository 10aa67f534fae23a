/*
 * Holds a news id with five further picture byte arrays, Pic2 through Pic6.
 */
package app.lorvivex.model;

public class PicsEntityModel
{
    public int Id;
    public int NewsId;
    public byte[] Pic2;
    public byte[] Pic3;
    public byte[] Pic4;
    public byte[] Pic5;
    public byte[] Pic6;
}
