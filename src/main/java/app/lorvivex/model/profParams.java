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
      * Arguments map in order: connMode to conn, newsMode to nwsm, through mediaQuality to mqly.
      */
     public profParams(int i, int connMode, int newsMode, int headerPicMode, int detailPicMode, int newsCount, int mediaQuality)
     {
        id = i;
        conn = connMode;
        nwsm = newsMode;
        nwshpm = headerPicMode;
        nwsdpm = detailPicMode;
        nwsqty = newsCount;
        mqly = mediaQuality;
     }
 }
