/*
 * Plain public-field record of an agency's id, name, logo, version and active flag.
 */
package app.lorvivex.model;

public class AgencyModel
{
   public int Id;
   public String Name;
   public String Logo;
   public int Version;
   public int IsActive;

}
