/*
 * Holds a long id, a string, an int and a bdyregParams in package-private fields set only by the
 * constructor.
 */
package app.lorvivex.model;

public class registerParams
{
    long id;
    String dev;
    int    conn;
    bdyregParams bdy;

    public registerParams(long i, String d, int c, bdyregParams b)
    {
        id   = i;
        dev  = d;
        conn = c;
        bdy  = b;
    }
}
