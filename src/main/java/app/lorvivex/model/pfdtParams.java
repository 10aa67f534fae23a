/*
 * Groups an int, an int array and profParams entries in package-private fields.
 */
package app.lorvivex.model;

public class pfdtParams
{
    int nwscz;
    int[] subc;
    profParams[] prof;

    public pfdtParams(int nz, int[] s, profParams[] p)
    {
        nwscz = nz;
        subc = s;
        prof = p;
    }
}
