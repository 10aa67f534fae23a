/*
 * Holds an id, a title and a subtitle. The constructor sets all three private fields and only
 * getters are exposed, so no method changes them after construction.
 */
package app.lorvivex.model;

public class ConfigData
{
    private int Id;
    private String Title;
    private String Subtitle;

    public ConfigData(int id, String title, String subtitle)
    {
        this.Id = id;
        this.Title = title;
        this.Subtitle = subtitle;
    }

    public int getId()
    {
        return this.Id;
    }

    public String getTitle()
    {
        return this.Title;
    }

    public String getSubtitle()
    {
        return this.Subtitle;
    }
}
