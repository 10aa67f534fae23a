/*
 * Holds a category id and name with three separate arrays for subcategory names, ids and active
 * flags, whose lengths nothing here ties together.
 */
package app.lorvivex.model;

public class CategCfgModel
{
    public int Id;
    public String Name;
    public String[] Subcategorys;
    public int[] Subcat_Id;
    public boolean[] IsActive;
}
