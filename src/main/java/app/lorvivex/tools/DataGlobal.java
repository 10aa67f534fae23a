/*
 * Holds process-wide state in static fields: name and tab maps for categories, subcategories and
 * agencies, the current user, the home news list, publicity lists, the connection mode and per-tab
 * news dates. Setters store the given reference and getters return it, so callers share and can
 * mutate the same objects. Most lookups assume their map was set first and throw
 * NullPointerException otherwise. The news-date cache needs setCategoryTab and setRepository
 * before ReadDateNews(), and ReadDateNews() before UpdateDateNews.
 */
package app.lorvivex.tools;

import app.lorvivex.model.NewsModel;
import app.lorvivex.model.PublicityCatModel;
import app.lorvivex.model.PublicityModel;
import app.lorvivex.model.UserinfoModel;
import app.lorvivex.model.downAgencyParams;
import app.lorvivex.tables.RepoDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class DataGlobal
{
    private static Map<Integer, String> subcategNames;
    private static Map<Integer, String> categNames;
    private static Map<Integer, Integer> categTab;
    private static Map<Integer, Integer> subcategTab;
    private static Map<Integer, String> agencyNames;
    private static UserinfoModel userinfoModel = null;
    private static Map<Integer, List<Integer>> tabSubcategory;
    private static List<NewsModel> newsHome;
    private static List<PublicityModel> publicityModelList = null;
    private static List<PublicityCatModel> publicityCatModelList = null;
    private static List<Date> sLastPubCloseList;
    private static List<downAgencyParams> dwnAgencyList;
    private static RepoDB sRepoDB = null;
    private static int connMode;
    private static String[] datenews;

    public static void setRepository(RepoDB _RepoDB)
    {
        sRepoDB = _RepoDB;
    }

    public static RepoDB getRepository()
    {
        return sRepoDB;
    }

    public static void setUserinfoModel(UserinfoModel _userinfoModel)
    {
        userinfoModel = _userinfoModel;
    }

    public static UserinfoModel getUserinfoModel()
    {
        return userinfoModel;
    }

    public static void setNewsHome(List<NewsModel> _newsHome)
    {
        newsHome = _newsHome;
    }

    public static List<NewsModel> getNewsHome()
    {
        return newsHome;
    }

    /**
     * Sorts in place by NewsModel's natural order, so every holder of the list sees the new order;
     * a null list is left alone.
     */
    public static void sortNewsModelHome()
    {
        if (newsHome != null)
            Collections.sort(newsHome);
    }

    public static void setSubcategoryNames(Map<Integer, String> names)
    {
        subcategNames = names;
    }

    public static String getSubCategoryName(int categ)
    {
        return subcategNames.get(categ);
    }

    public static void setCategoryNames(Map<Integer, String> categories)
    {
        categNames = categories;
    }

    /**
     * Returns "" only when no map was set; an unknown id in a set map returns null.
     */
    public static String getCategoryName(int categ)
    {
        if (categNames == null)
            return "";
        return categNames.get(categ);
    }

    public static void setCategoryTab(Map<Integer, Integer> categories)
    {
        categTab = categories;
    }

    /**
     * The Integer is unboxed to int, so a tab missing from the map throws NullPointerException
     * instead of returning a default.
     */
    public static int getCategoryTab(int tab)
    {
        return categTab.get(tab);
    }

    public static void setSubcategoryTab(Map<Integer, Integer> subcategories)
    {
        subcategTab = subcategories;
    }

    /**
     * Unlike getCategoryTab, a missing subcategory maps to 0.
     */
    public static int getSubCategoryTab(int subcateg)
    {
        return subcategTab.containsKey(subcateg) ? subcategTab.get(subcateg) : 0;
    }

    public static void setAgencyNames(Map<Integer, String> names)
    {
        agencyNames = names;
    }

    public static void setTabSubcategory(Map<Integer, List<Integer>> subcategories)
    {
        tabSubcategory = subcategories;
    }

    public static List<Integer> getTabSubcategory(int index)
    {
        return tabSubcategory.get(index);
    }

    public static String getAgencyName(int agency)
    {
        return agencyNames.get(agency);
    }

    /**
     * Fills one date per tab index from 0 to size-1, looking each up as categTab.get(i), so it
     * assumes the map's keys are exactly those indices. Without the map or the repository, the
     * previous cache is kept.
     */
    public static void ReadDateNews()
    {
        if (categTab !=null && sRepoDB !=null) {
            int len = categTab.size();
            datenews = new String[len];
            for (int i = 0; i < len; i++) {
                datenews[i] = sRepoDB.ReadRecordDateNews(categTab.get(i));
            }
        }
    }

    /**
     * Refreshes one slot; ReadDateNews() must have built the array, and index must be below its
     * length.
     */
    public static void UpdateDateNews(int index, int tab)
    {
        datenews[index] = sRepoDB.ReadRecordDateNews(tab);
    }

    /**
     * Returns null for an unbuilt cache or an index at or past its length; e.g. with 4 tabs, index
     * 4 gives null.
     */
    public static String ReadDateNews(int index)
    {
        if (datenews == null || datenews.length <= 0 || datenews.length <= index) {
            return null;
        } else {
            return datenews[index];
        }
    }

    public static int getConnMode() {
        return connMode;
    }

    public static void setConnMode(int cmode) {
        connMode = cmode;
    }

    public static void setPublicityModel(List<PublicityModel> _publicityModel) {
        publicityModelList = _publicityModel;
    }
    public static List<PublicityModel> getPublicityModel() {
        return publicityModelList;
    }
    /**
     * Needs setTabSubcategory to have covered this index; returns null when no repository is set.
     */
    public static List<PublicityModel> getPublicityModel(int index)
    {
        List<Integer> subcateg = getTabSubcategory(index);
        List<PublicityModel> list;
        // Tab 0 queries with position 1 and other tabs with 2; getPublicityModelDetail uses 4.
        int position = 2;
        if (index ==0)
            position = 1;
        if (sRepoDB !=null)
            list = sRepoDB.ReadPublicitySubcategory(subcateg, position);
        else
            list = null;
        return list;
    }

    /**
     * Queries one subcategory with position 4 and, unlike getPublicityModel(int), does not check
     * sRepoDB for null.
     */
    public static List<PublicityModel> getPublicityModelDetail(int subcateg)
    {
        List<Integer> subc_par = new ArrayList<>();
        List<PublicityModel> list;
        subc_par.add(subcateg);
        list = sRepoDB.ReadPublicitySubcategory(subc_par, 4);
        return list;
    }

    private static PublicityModel getPublicity(long id) {
        for (PublicityModel pub : publicityModelList) {
            if (pub.Id == id) {
                return pub;
            }
        }
        return null;
    }

    public static void setPublicityCatModel(List<PublicityCatModel> _publicityCatModel) {
        publicityCatModelList = _publicityCatModel;
    }
    public static List<PublicityCatModel> getPublicityCatModel() {
        return publicityCatModelList;
    }

    public static void setLastPubCloseList(List<Date> _list) {
        sLastPubCloseList = _list;
    }
    public static List<Date> getLastPubCloseList()
    {
        return sLastPubCloseList;
    }

    public static void setDownAgencyList(List<downAgencyParams> _list) {
        dwnAgencyList = _list;
    }
    public static List<downAgencyParams> getDownAgencyList()
    {
        return dwnAgencyList;
    }

}
