/*
 * Public-field subcategory record with version, active flag and a CategoryId.
 */
package app.lorvivex.model;

public class SubcategoryModel
{
	public int Id;
	public String Name;
	public int Version;
	public int IsActive;
	public int CategoryId; 
}
