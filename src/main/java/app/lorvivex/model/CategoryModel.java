/*
 * Public-field record of a category: id, name, version and integer active flag.
 */
package app.lorvivex.model;

public class CategoryModel
{
    public int Id;
    public String Name;
    public int Version;
    public int IsActive;
}
