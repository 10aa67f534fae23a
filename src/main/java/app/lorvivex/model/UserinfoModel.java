/*
 * Public-field record of a user's nick, password fields, picture bytes, device strings, cache size
 * and several status strings; it has no methods.
 */
package app.lorvivex.model;

public class UserinfoModel
{
   public int Id;  
   public String Nick;
   public String Password;
   public String Passnauta;
   public String EmailNauta;
   public byte[] Pic;
   public int Rmod;
   public String So;
   public String Model;
   public String Version;
   public int News_Cache_Size;
   public int Active;
   public String LastPublicity;
   public String IsSubscribe;
   public String LastServerMessage;
}
