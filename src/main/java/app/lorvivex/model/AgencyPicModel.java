/*
 * Pairs an integer id with raw picture bytes in public fields.
 */
package app.lorvivex.model;

public class AgencyPicModel
{
    public int Id;
    public byte[] Pic;
}
