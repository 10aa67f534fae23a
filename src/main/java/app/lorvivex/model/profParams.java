package app.lorvivex.model;

public class profParams
{
     public int id;
     public int conn;
     public int nwsm;
     public int nwshpm;
     public int nwsdpm;
     public int nwsqty;
     public int  mqly;

     /**
      * Arguments map in order: k to conn, l to nwsm, and so on through p to mqly.
      */
     public profParams(int i, int k, int l, int m, int n, int o, int p)
     {
        id = i;
        conn = k;
        nwsm = l;
        nwshpm = m;
        nwsdpm = n;
        nwsqty = o;
        mqly = p;
     }
 }
