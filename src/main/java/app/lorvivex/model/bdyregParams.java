/*
 * Gathers an int mode, five strings, a pfdtParams and three two-dimensional int arrays into
 * package-private fields with no getters, so only same-package code or reflection can read them.
 */
package app.lorvivex.model;

public class bdyregParams
{
    int rmod;
    String usr;
    String pwd;
    String appv;
    String mmd;
    String mso;
    pfdtParams pfdt;
    int[][] catg;
    int[][] subc;
    int[][] agen;

    public bdyregParams(int rm, String us, String pa, String av, String md, String so, pfdtParams pf, int[][] c, int[][] s, int[][] a)
    {
        rmod  = rm;
        usr  = us;
        pwd  = pa;
        appv = av;
        mmd  = md;
        mso  = so;
        pfdt = pf;
        catg = c;
        subc = s;
        agen = a;
    }
}
