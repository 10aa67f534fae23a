/*
 * Maps each app table to model objects and back. Writer methods copy a model's fields into
 * ContentValues, query for an existing key to choose between insert and update, and log SQL errors
 * instead of rethrowing them. Reader methods run one query and copy columns by position into new
 * models or arrays; most of them return null when nothing matches. The private existence checks
 * (ReadNews, ReadRecordPicsEntity, RecordDateNewsExist and the publicity lookups) use the dbHelper
 * that their public caller has just assigned. The newsfavliked rows of type V or C and the
 * publicitystad rows act as counters, and a repeated write adds one to the stored count.
 */
package app.lorvivex.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.lorvivex.model.AgencyModel;
import app.lorvivex.model.AgencyPicModel;
import app.lorvivex.model.CategoryModel;
import app.lorvivex.model.NewsFavLikedModel;
import app.lorvivex.model.NewsModel;
import app.lorvivex.model.PicsEntityModel;
import app.lorvivex.model.ProfileModel;
import app.lorvivex.model.PubStadModel;
import app.lorvivex.model.PublicityCatModel;
import app.lorvivex.model.PublicityModel;
import app.lorvivex.model.PublicityPicsModel;
import app.lorvivex.model.SubcategoryModel;
import app.lorvivex.model.SyncModel;
import app.lorvivex.model.UserinfoModel;
import app.lorvivex.tools.ProcessMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data access for the app's local SQLite store, reached through the ProfileOpenHelper singleton.
 * Each public method looks the helper up again with the current context; the private lookups reuse
 * dbHelper as the calling method left it. The instance also caches the last user info, the profile
 * list, the category and subcategory lists and the user's category order. SQLExceptions from
 * writes are logged and not rethrown, so callers cannot tell a failed write from a successful one.
 */
public class RepoDB {

    /**
     * Passed to ProfileOpenHelper.getInstance at the start of every public method, so setContext
     * changes which context all later calls use.
     */
    private Context context;
    /**
     * Helper from the most recent getInstance call. The private lookups such as ReadNews use it
     * without fetching it themselves, so they only work after a public method has assigned it.
     */
    private ProfileOpenHelper dbHelper;
    /**
     * Last user info loaded by ReadTableUserInfo or written by UpdateTableUserInfo. It is null
     * until one of them runs, and ReadTableUserInfo also sets it back to null when it finds no
     * row. Password and Passnauta are held here in decrypted form.
     */
    private UserinfoModel userinfoModel;
    /**
     * Profiles from the last ReadTableProfile. UpdateTableProfile reads its size and first entry
     * to choose between insert and update, so ReadTableProfile has to run before the first update.
     */
    private List<ProfileModel> profileModel;
    /**
     * Categories from the last ReadTableCategory. Each call replaces the list before querying,
     * even a call that then returns null.
     */
    private List<CategoryModel> categoryModel;
    /**
     * Subcategories from the last call to either ReadTableSubCategory overload, replaced at the
     * start of each call.
     */
    private List<SubcategoryModel> subcategoryModel;
    /**
     * Ids from subcategoryuser in ascending orden order, as loaded by ReadTableCategoryUser. It is
     * null when that table is empty, and SearchCategory scans it.
     */
    private int[] categoryUser;
    /**
     * Row id of the stored user info. ReadTableUserInfo sets it from the _id column, an insert in
     * UpdateTableUserInfo sets it from the insert result, and it is 0 when no row was found.
     */
    private int userinfoId;

    /**
     * Only keeps the context; no database is opened until a method runs.
     */
    public RepoDB(Context context) {
        this.context = context;
    }

    /**
     * Later calls pass this context to getInstance. The helper already held in dbHelper stays
     * until the next public call reassigns it.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    //Table UserInfo

    public void UpdateTableUserInfo(final UserinfoModel userinfoModel) {
        // Writes the user info row: inserts when userinfo is empty, otherwise rewrites the
        // existing rows, then copies the fields into the userinfoModel cache.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The caller's Id is written as _id, so the stored key comes from the model rather than
        // being generated by the table.
        values.put("_id", userinfoModel.Id);
        values.put("active", userinfoModel.Active);
        values.put("rmod", userinfoModel.Rmod);
        values.put("nick", userinfoModel.Nick);
        values.put("emailnauta", userinfoModel.EmailNauta);
        // Both secrets go through ProcessMessage.encryptSecret, and ReadTableUserInfo reverses
        // this with decryptSecret, so any change to one side needs the same change on the other.
        values.put("password", ProcessMessage.encryptSecret(userinfoModel.Password));
        values.put("passint", ProcessMessage.encryptSecret(userinfoModel.Passnauta));
        values.put("pic", userinfoModel.Pic);
        values.put("news_cache_size", userinfoModel.News_Cache_Size);
        values.put("version", userinfoModel.Version);
        values.put("model", userinfoModel.Model);
        values.put("so", userinfoModel.So);
        values.put("issubscribe", userinfoModel.IsSubscribe);
        values.put("last_server_message", userinfoModel.LastServerMessage);
        values.put("last_publicity", userinfoModel.LastPublicity);

        // CheckTableUserInfo reports whether any row exists. If the database cannot be opened for
        // that check, it returns false and the write takes the insert path.
        if (!CheckTableUserInfo()) {
            try {
                // SQLiteDatabase.insert returns the new rowid, or -1 when it reports a failure;
                // the value is narrowed to int for userinfoId.
                userinfoId = (int) db.insert("userinfo", null, values);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        } else {
            try {
                // A null where clause rewrites every row of userinfo with these values. userinfoId
                // is left unchanged on this path.
                db.update("userinfo", values, null, null);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        }

        // The cache is created on first use and then overwritten field by field, so it holds the
        // plaintext secrets from the argument, the same form ReadTableUserInfo produces after
        // decrypting. The cache is refreshed even when the insert or update above failed and was
        // only logged.
        if (this.userinfoModel == null)
            this.userinfoModel = new UserinfoModel();
        this.userinfoModel.Id = userinfoModel.Id;
        this.userinfoModel.Active = userinfoModel.Active;
        this.userinfoModel.Version = userinfoModel.Version;
        this.userinfoModel.So = userinfoModel.So;
        this.userinfoModel.Pic = userinfoModel.Pic;
        this.userinfoModel.EmailNauta = userinfoModel.EmailNauta;
        this.userinfoModel.Model = userinfoModel.Model;
        this.userinfoModel.News_Cache_Size = userinfoModel.News_Cache_Size;
        this.userinfoModel.Nick = userinfoModel.Nick;
        this.userinfoModel.Passnauta = userinfoModel.Passnauta;
        this.userinfoModel.Password = userinfoModel.Password;
        this.userinfoModel.Rmod = userinfoModel.Rmod;
        this.userinfoModel.IsSubscribe = userinfoModel.IsSubscribe;
        this.userinfoModel.LastServerMessage = userinfoModel.LastServerMessage;
        this.userinfoModel.LastPublicity = userinfoModel.LastPublicity;
    }

    public boolean CheckTableUserInfo() {
        // Reports whether userinfo holds at least one row. It returns false straight away if the
        // database cannot be opened, and also when the query throws.
        boolean exist = false;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            dbHelper = ProfileOpenHelper.getInstance(context);
            db = dbHelper.getReadableDatabase();
        } catch (Exception ex) {
            return exist;
        }

        String[] columns = {
                "_id"
        };
        try {
            cursor = db.query(
                    "userinfo",  // The table to query
                    columns,            // The columns to return
                    null,     // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    null                 // The sort order
            );
            // Only the row count is used; asking for just _id keeps the query small.
            exist = cursor.getCount() > 0;
        } catch (SQLException ex) {

        } finally {
            // Closing in finally releases the cursor on every path, including a query exception.
            if (cursor != null)
                cursor.close();
        }
        return exist;
    }

    public int ReadTableUserInfo() {
        Cursor cursor = null;
        // Both cached values are cleared before anything else, so an empty table, a failed open or
        // a query error leaves userinfoModel null and userinfoId 0 for later getUserinfoModel
        // calls.
        userinfoModel = null;
        userinfoId = 0;
        SQLiteDatabase db = null;
        try {
            dbHelper = ProfileOpenHelper.getInstance(context);
            db = dbHelper.getReadableDatabase();
        } catch (Exception ex) {
            return userinfoId;
        }

        // The getInt and getString calls below read by position in this array, not in the table's
        // column order. That is why active is read from index 13 and last_publicity from index 14.
        String[] columns = {
                "_id",
                "rmod",
                "nick",
                "emailnauta",
                "password",
                "passint",
                "pic",
                "news_cache_size",
                "version",
                "model",
                "so",
                "issubscribe",
                "last_server_message",
                "active",
                "last_publicity"
        };
        try {
            cursor = db.query(
                    "userinfo",  // The table to query
                    columns,            // The columns to return
                    null,     // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    null                 // The sort order
            );

            // An empty table keeps the cleared state, and the method returns 0.
            if (cursor.getCount() == 0) {
                userinfoId = 0;
            } else {

                // When several rows exist, the last row in cursor order is used; no sort order is
                // requested.
                cursor.moveToLast();
                userinfoModel = new UserinfoModel();
                userinfoModel.Id = cursor.getInt(0);
                userinfoId = userinfoModel.Id;
                userinfoModel.Rmod = cursor.getInt(1);
                userinfoModel.Nick = cursor.getString(2);
                userinfoModel.EmailNauta = cursor.getString(3);
                // Decrypts the values that UpdateTableUserInfo stored through encryptSecret.
                userinfoModel.Password = ProcessMessage.decryptSecret(cursor.getString(4));
                userinfoModel.Passnauta = ProcessMessage.decryptSecret(cursor.getString(5));
                userinfoModel.Pic = cursor.getBlob(6);
                userinfoModel.News_Cache_Size = cursor.getInt(7);
                userinfoModel.Version = cursor.getString(8);
                userinfoModel.Model = cursor.getString(9);
                userinfoModel.So = cursor.getString(10);
                userinfoModel.IsSubscribe = cursor.getString(11);
                userinfoModel.LastServerMessage = cursor.getString(12);
                // active sits near the end of the column list, so it is read from index 13 even
                // though the model lists it near the start.
                userinfoModel.Active = cursor.getInt(13);
                userinfoModel.LastPublicity = cursor.getString(14);
            }
        } catch (SQLException ex) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Returns the row's _id, or 0 for an empty table, an unopenable database or a query error.
        return userinfoId;
    }

    /**
     * Returns the cache without touching the database: null until ReadTableUserInfo finds a row or
     * UpdateTableUserInfo runs.
     */
    public UserinfoModel getUserinfoModel() {
        return userinfoModel;

    }

    //Table Profile

    public void UpdateTableProfile(ProfileModel profileModel) {
        // Writes one config row. The choice between insert and update uses the profileModel cache
        // rather than the table, so the result depends on what ReadTableProfile last loaded.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_id", profileModel.Id);
        values.put("conn_mode", profileModel.Conn_Mode);
        values.put("news_mode", profileModel.News_Mode);
        values.put("news_header_pic_mode", profileModel.News_Header_Pic_Mode);
        values.put("news_detail_pic_mode", profileModel.News_Detail_Pic_Mode);
        values.put("new_count", profileModel.New_Count);
        values.put("media_qlt", profileModel.Media_qlt);
        values.put("created", profileModel.Created);
        values.put("modified", profileModel.Modified);
        values.put("mobuser_id", profileModel.Mobuser_Id);

        // Example: an empty cache, or a cache with one profile of Id 3 when the argument has Id 5,
        // inserts. A cache holding the Id 5 profile, or two or more profiles with any Ids, updates
        // the row whose _id equals the argument's Id. The cache is not changed by this write.
        if (this.profileModel.size() == 0 || (this.profileModel.size() == 1 && this.profileModel.get(0).Id != profileModel.Id)) {

            try {
                db.insert("config", null, values);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        } else {

            String[] selectionArgs = new String[1];
            // The Id is bound as text for the _id match; an update that matches no row changes
            // nothing and does not fall back to an insert.
            selectionArgs[0] = Long.toString(profileModel.Id);

            try {
                db.update("config", values, "_id=?", selectionArgs);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        }
    }

    public List<ProfileModel> ReadTableProfile(int id) {
        ProfileModel prof;
        // The cache is replaced before the query. On an empty result this method returns null
        // while getProfileModel returns an empty list, and a query error partway through can leave
        // a partly filled list in the field.
        profileModel = new ArrayList<ProfileModel>();

        dbHelper = ProfileOpenHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        String[] columns = {
                "_id",
                "conn_mode",
                "news_mode",
                "news_header_pic_mode",
                "news_detail_pic_mode",
                "new_count",
                "media_qlt",
                "created",
                "modified",
                "mobuser_id"
        };
        String[] selectionArgs = new String[1];
        // Only bound when id is non-zero; otherwise the query has no placeholder.
        selectionArgs[0] = Integer.toString(id);
        try {
            // An id of 0 lists every config row; any other value filters on conn_mode, not on _id.
            // Example: id 2 returns every profile whose conn_mode is 2.
            cursor = db.query(
                    "config",  // The table to query
                    columns,            // The columns to return
                    (id == 0) ? null : "conn_mode=?",     // The columns for the WHERE clause
                    (id == 0) ? null : selectionArgs, // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    null                 // The sort order
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                // Each row becomes a new ProfileModel; the index of each getter follows the order
                // of the columns array above.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    prof = new ProfileModel();
                    prof.Id = cursor.getInt(0);
                    prof.Conn_Mode = cursor.getInt(1);
                    prof.News_Mode = cursor.getInt(2);
                    prof.News_Header_Pic_Mode = cursor.getInt(3);
                    prof.News_Detail_Pic_Mode = cursor.getInt(4);
                    prof.New_Count = cursor.getInt(5);
                    prof.Media_qlt = cursor.getInt(6);
                    prof.Created = cursor.getString(7);
                    prof.Modified = cursor.getString(8);
                    prof.Mobuser_Id = cursor.getInt(9);
                    profileModel.add(prof);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Returns the same list object that is stored in the field, so callers that change it also
        // change the cache.
        return profileModel;
    }

    /**
     * Returns the list from the last ReadTableProfile without querying; it is null before the
     * first call.
     */
    public List<ProfileModel> getProfileModel() {
        return profileModel;
    }

    //Table Category

    public void UpdateTableCategory(CategoryModel categoryModel, boolean newCategory) {
        // Inserts when the caller marks the category as new or its Id is 0, otherwise updates the
        // row with that _id. An update that matches no row is not turned into an insert.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The Id goes into _id on both paths, so an inserted row takes the caller's key.
        values.put("_id", categoryModel.Id);
        values.put("name", categoryModel.Name);
        values.put("isactive", categoryModel.IsActive);
        values.put("version", categoryModel.Version);

        if (categoryModel.Id == 0 || newCategory) {

            try {
                db.insert("category", null, values);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        } else {

            String[] selectionArgs = new String[1];
            selectionArgs[0] = Integer.toString(categoryModel.Id);

            try {
                db.update("category", values, "_id=?", selectionArgs);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        }
    }

    public List<CategoryModel> ReadTableCategory() {
        CategoryModel category;

        // The list is built in the categoryModel field and returned. An empty table returns null
        // while the field keeps its new empty list, and rows come in the order SQLite returns
        // because no sort is requested.
        categoryModel = new ArrayList<CategoryModel>();

        dbHelper = ProfileOpenHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        String[] columns = {
                "_id",
                "name",
                "isactive",
                "version"
        };
        try {
            cursor = db.query(
                    "category",  // The table to query
                    columns,            // The columns to return
                    null,     // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    null                 // The sort order
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    category = new CategoryModel();
                    category.Id = cursor.getInt(0);
                    category.Name = cursor.getString(1);
                    category.IsActive = cursor.getInt(2);
                    category.Version = cursor.getInt(3);
                    categoryModel.add(category);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return categoryModel;
    }

    public String[] ReadListCategory() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String list[];

        // Returns only the names, sorted by _id, so index i holds the category with the i-th
        // smallest id. It returns null for an empty table or a query error.
        dbHelper = ProfileOpenHelper.getInstance(context);
        db = dbHelper.getReadableDatabase();

        String[] columns = {
                "_id",
                "name"
        };
        try {
            cursor = db.query(
                    "category",  // The table to query
                    columns,            // The columns to return
                    null,     // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    "_id"                 // The sort order
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                // The array is sized from the row count, so each row fills exactly one slot.
                list = new String[cursor.getCount()];
                cursor.moveToFirst();
                int i = 0;
                while (!cursor.isAfterLast()) {
                    list[i++] = cursor.getString(1);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    public int[][] ReadTableCategoryForReg() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int category[][];

        // Returns one {id, version} pair for each category whose isactive is 1; null when none is
        // active.
        dbHelper = ProfileOpenHelper.getInstance(context);
        db = dbHelper.getReadableDatabase();

        String[] columns = {
                "_id",
                "isactive",
                "version",
        };
        try {
            cursor = db.query(
                    "category",  // The table to query
                    columns,            // The columns to return
                    "isactive=1",     // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    null                 // The sort order
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                // Two slots per row. isactive, at column 1, is only needed by the filter and is
                // not copied. Example: a row (_id 7, isactive 1, version 3) becomes {7, 3}.
                category = new int[cursor.getCount()][2];
                cursor.moveToFirst();
                int i = 0;
                while (!cursor.isAfterLast()) {
                    category[i][0] = cursor.getInt(0);
                    category[i++][1] = cursor.getInt(2);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return category;
    }

    public boolean DeleteCategory(int id) {
        // Deletes by _id and then compacts the file. It returns true whether or not the delete or
        // the VACUUM succeeded.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        String[] selectionArgs = new String[1];
        selectionArgs[0] = Integer.toString(id);

        try {
            db.delete("category", "_id=?", selectionArgs);
            // VACUUM rebuilds the whole database file, and SQLite rejects it while a transaction
            // is open. Called inside one, it throws here; the error is logged, and a delete that
            // already ran stays in place.
            db.execSQL("VACUUM");
        } catch (SQLException e) {
            Log.e("Error deleteing job", e.toString());
        }
        return true;
    }

    //Table Subcategory

    public void UpdateTableSubCategory(final SubcategoryModel subcategoryModel, boolean newSubCategory) {
        // Same rule as UpdateTableCategory: insert when flagged new or when Id is 0, otherwise
        // update by _id.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_id", subcategoryModel.Id);
        values.put("category_id", subcategoryModel.CategoryId);
        values.put("name", subcategoryModel.Name);
        values.put("isactive", subcategoryModel.IsActive);
        values.put("version", subcategoryModel.Version);

        // A category_id is stored as given; nothing here checks that the category exists.
        if (subcategoryModel.Id == 0 || newSubCategory) {
            try {
                db.insert("subcategory", null, values);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        } else {

            String[] selectionArgs = new String[1];
            selectionArgs[0] = Integer.toString(subcategoryModel.Id);

            try {
                db.update("subcategory", values, "_id=?", selectionArgs);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        }
    }

    public List<SubcategoryModel> ReadTableSubCategory(boolean isactive) {
        SubcategoryModel subcategory;
        // true keeps only rows with isactive 1, and false returns every row. The result also
        // replaces the subcategoryModel field, which keeps an empty list when the method returns
        // null.
        subcategoryModel = new ArrayList<SubcategoryModel>();

        dbHelper = ProfileOpenHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        String[] columns = {
                "_id",
                "category_id",
                "name",
                "isactive",
                "version"
        };

        try {
            cursor = db.query(
                    "subcategory",  // The table to query
                    columns,            // The columns to return
                    isactive ? "isactive=1" : null,     // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    null                 // The sort order
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    subcategory = new SubcategoryModel();
                    subcategory.Id = cursor.getInt(0);
                    subcategory.CategoryId = cursor.getInt(1);
                    subcategory.Name = cursor.getString(2);
                    subcategory.IsActive = cursor.getInt(3);
                    subcategory.Version = cursor.getInt(4);
                    subcategoryModel.add(subcategory);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return subcategoryModel;
    }

    public List<SubcategoryModel> ReadTableSubCategory(int id) {
        SubcategoryModel subcategory;
        // Returns the active subcategories of one category, sorted by name with SQLite's default
        // binary collation, so uppercase names come before lowercase ones. The id is a
        // category_id, not a subcategory _id. The result replaces the subcategoryModel field.
        subcategoryModel = new ArrayList<SubcategoryModel>();

        dbHelper = ProfileOpenHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        String[] columns = {
                "_id",
                "category_id",
                "name",
                "isactive",
                "version"
        };

        String[] selectionArgs = new String[1];
        // The id is bound as text to the single placeholder after the fixed isactive test.
        selectionArgs[0] = Integer.toString(id);

        try {
            cursor = db.query(
                    "subcategory",  // The table to query
                    columns,            // The columns to return
                    "isactive=1 AND category_id=?",
                    // The columns for the WHERE clause
                    selectionArgs, // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    "name"   // Order by
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    subcategory = new SubcategoryModel();
                    subcategory.Id = cursor.getInt(0);
                    subcategory.CategoryId = cursor.getInt(1);
                    subcategory.Name = cursor.getString(2);
                    subcategory.IsActive = cursor.getInt(3);
                    subcategory.Version = cursor.getInt(4);
                    subcategoryModel.add(subcategory);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return subcategoryModel;
    }

    public SubcategoryModel GetSubCategory(int id) {
        SubcategoryModel subcategory;

        // Looks one subcategory up by _id, whatever its isactive value; the cached list is left
        // unchanged.
        dbHelper = ProfileOpenHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        String[] columns = {
                "_id",
                "category_id",
                "name",
                "isactive",
                "version"
        };

        String[] selectionArgs = new String[1];
        selectionArgs[0] = Integer.toString(id);

        try {
            cursor = db.query(
                    "subcategory",  // The table to query
                    columns,            // The columns to return
                    "_id=?",
                    // The columns for the WHERE clause
                    selectionArgs, // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    null   // Order by
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                // If several rows shared the id, the last one in cursor order would be returned.
                cursor.moveToLast();
                subcategory = new SubcategoryModel();
                subcategory.Id = cursor.getInt(0);
                subcategory.CategoryId = cursor.getInt(1);
                subcategory.Name = cursor.getString(2);
                subcategory.IsActive = cursor.getInt(3);
                subcategory.Version = cursor.getInt(4);
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return subcategory;
    }

    public int[][] ReadTableSubCategoryForReg() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int subcategory[][];

        // Active subcategories as {id, version} pairs, built the same way as
        // ReadTableCategoryForReg; null when none is active.
        dbHelper = ProfileOpenHelper.getInstance(context);
        db = dbHelper.getReadableDatabase();

        String[] columns = {
                "_id",
                "isactive",
                "version",
        };
        try {
            cursor = db.query(
                    "subcategory",  // The table to query
                    columns,            // The columns to return
                    "isactive=1",     // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    null                 // The sort order
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                subcategory = new int[cursor.getCount()][2];
                cursor.moveToFirst();
                int i = 0;
                while (!cursor.isAfterLast()) {
                    // Example: a row (_id 12, isactive 1, version 4) becomes {12, 4}.
                    subcategory[i][0] = cursor.getInt(0);
                    subcategory[i++][1] = cursor.getInt(2);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return subcategory;
    }

    public boolean DeleteSubCategory(int id) {
        // Deletes one subcategory by _id without touching subcategoryuser or news that refer to
        // it. It returns true whatever happens.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        String[] selectionArgs = new String[1];
        selectionArgs[0] = Integer.toString(id);

        try {
            db.delete("subcategory", "_id=?", selectionArgs);
            // Same VACUUM rule as DeleteCategory: it throws inside an open transaction, and the
            // error is only logged.
            db.execSQL("VACUUM");
        } catch (SQLException e) {
            Log.e("Error deleteing job", e.toString());
        }
        return true;
    }

    // Table SubCategoryUser

    public boolean SearchCategory(int id) {
        // Linear scan of categoryUser for the id. The field is dereferenced directly, so it must
        // be non-null, which holds only after ReadTableCategoryUser has found rows.
        for (int i = 0; i < this.categoryUser.length; i++) {
            if (this.categoryUser[i] == id)
                return true;
        }
        return false;
    }

    public void UpdateTableSubCategoryUser(int[] categorySelectedUser) {
        // Stores the user's chosen order: each id in the array gets an orden equal to its position
        // plus one. Ids already stored are updated and the rest are inserted; stored ids missing
        // from the array are not removed and keep their old orden.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        String[] selectionArgs;
        // One ContentValues object is reused. Each pass overwrites both keys, so no value is
        // carried over from the previous id.
        ContentValues values = new ContentValues();
        // Reloads categoryUser so the existence test sees the rows stored now. When the table is
        // empty, ReadTableCategoryUser sets it to null, so every id is inserted.
        ReadTableCategoryUser();

        for (int i = 0; i < categorySelectedUser.length; i++) {
            // The id is written into _id on both the update and the insert path.
            values.put("_id", categorySelectedUser[i]);
            // Example: [5, 2, 9] gives orden 1 to 5, orden 2 to 2 and orden 3 to 9.
            values.put("orden", i + 1);
            // The test uses categoryUser as it was loaded before the loop; rows inserted during
            // the loop are not seen until the reload at the end.
            if (this.categoryUser != null &&
                    (this.categoryUser.length <= 0 || SearchCategory(categorySelectedUser[i]))) {   // la categoria existe
                selectionArgs = new String[1];
                selectionArgs[0] = Integer.toString(categorySelectedUser[i]);

                try {
                    db.update("subcategoryuser", values, "_id=?", selectionArgs);
                } catch (SQLException e) {
                    Log.e("Error writing new job", e.toString());
                }
            } else {                                                     // no existe la categoria
                try {
                    db.insert("subcategoryuser", null, values);
                } catch (SQLException e) {
                    Log.e("Error writing new job", e.toString());
                }
            }
        }
        // Reloads the field so that getCategoryUser and SearchCategory see the new order.
        ReadTableCategoryUser();
    }

    /**
     * Reads the _id column in ascending orden, stores the result in categoryUser and also returns
     * it.
     */
    public int[] ReadTableCategoryUser() {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        dbHelper = ProfileOpenHelper.getInstance(context);
        db = dbHelper.getReadableDatabase();

        String[] columns = {
                "_id",
                "orden",
        };
        try {
            cursor = db.query(
                    "subcategoryuser",  // The table to query
                    columns,            // The columns to return
                    null,     // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    "orden"   // The sort order
            );

            // An empty table returns null and clears the field, so no removed id reads as stored.
            if (cursor.getCount() == 0) {
                categoryUser = null;
                return null;
            } else {
                // The field is replaced before it is filled, so a query error midway leaves a
                // partly filled array in categoryUser while the method returns null.
                categoryUser = new int[cursor.getCount()];
                cursor.moveToFirst();
                int i = 0;
                while (!cursor.isAfterLast()) {
                    categoryUser[i++] = cursor.getInt(0);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return categoryUser;
    }

    /**
     * Counts subcategoryuser rows with SQL count(*). A query error also gives 0.
     */
    public int ReadCountCategoryUser() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int count=0;

        dbHelper = ProfileOpenHelper.getInstance(context);
        db = dbHelper.getReadableDatabase();

        String queryStr= "select count(*) from subcategoryuser";
        try {
            cursor = db.rawQuery(queryStr, null);
            if (cursor.getCount() == 0) {
                return 0;
            } else {
                cursor.moveToFirst();
                // count(*) yields a single row, whose first column holds the total.
                count=cursor.getInt(0);
        }
        } catch (SQLException ex) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    public boolean DeleteSubCategoryUser(int id) {
        // Removes one id from the user's order without renumbering the others, so orden values can
        // have gaps until UpdateTableSubCategoryUser rewrites them. categoryUser is not refreshed,
        // and the result is true in every case.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        String[] selectionArgs = new String[1];
        selectionArgs[0] = Integer.toString(id);

        try {
            db.delete("subcategoryuser", "_id=?", selectionArgs);
            // Same VACUUM rule as the other deletes.
            db.execSQL("VACUUM");
        } catch (SQLException e) {
            Log.e("Error deleteing job", e.toString());
        }
        return true;
    }

    /**
     * Returns the cached ids without querying. After DeleteSubCategoryUser they can be out of date
     * until ReadTableCategoryUser runs again.
     */
    public int[] getCategoryUser() {
        return categoryUser;
    }

    // Table Agency

    public void UpdateTableAgency(final AgencyModel agencyModel, boolean newAgency) {
        // Same insert rule as the category writes: newAgency or an Id of 0 inserts, anything else
        // updates by _id.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_id", agencyModel.Id);
        // Logo is written as given. ReadRecordAgency reads it back with getString, while the
        // pictures are kept in agencypic.
        values.put("logo", agencyModel.Logo);
        values.put("name", agencyModel.Name);
        values.put("isactive", agencyModel.IsActive);
        values.put("version", agencyModel.Version);

        if (agencyModel.Id == 0 || newAgency) {
            try {
                db.insert("agency", null, values);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        } else {

            String[] selectionArgs = new String[1];
            selectionArgs[0] = Integer.toString(agencyModel.Id);

            try {
                db.update("agency", values, "_id=?", selectionArgs);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        }
    }

    public AgencyModel ReadRecordAgency(int id) {
        AgencyModel agency = null;

        // Reads the agency with this _id whatever its isactive value; null when it is absent or
        // the query fails.
        dbHelper = ProfileOpenHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        String[] columns = {
                "_id",
                "name",
                "logo",
                "isactive",
                "version"
        };

        String[] selectionArgs = new String[1];
        selectionArgs[0] = Integer.toString(id);

        try {
            cursor = db.query(
                    "agency",  // The table to query
                    columns,            // The columns to return
                    "_id = ?", // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                    // don't group the rows
                    null,                     // don't filter by row groups
                    null                         // The sort order
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                // With more than one matching row, the last in cursor order is returned.
                cursor.moveToLast();
                agency = new AgencyModel();
                agency.Id = cursor.getInt(0);
                agency.Name = cursor.getString(1);
                agency.Logo = cursor.getString(2);
                agency.IsActive = cursor.getInt(3);
                agency.Version = cursor.getInt(4);
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return agency;
    }

    public int[][] ReadTableAgencyForReg() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int agency[][];

        // Active agencies as {id, version} pairs, built like ReadTableCategoryForReg; null when
        // none is active.
        dbHelper = ProfileOpenHelper.getInstance(context);
        db = dbHelper.getReadableDatabase();

        String[] columns = {
                "_id",
                "isactive",
                "version",
        };
        try {
            cursor = db.query(
                    "agency",  // The table to query
                    columns,            // The columns to return
                    "isactive=1",     // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    null                 // The sort order
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                agency = new int[cursor.getCount()][2];
                cursor.moveToFirst();
                int i = 0;
                while (!cursor.isAfterLast()) {
                    // Example: a row (_id 2, isactive 1, version 9) becomes {2, 9}.
                    agency[i][0] = cursor.getInt(0);
                    agency[i++][1] = cursor.getInt(2);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return agency;
    }

    public Map<Integer, String> ReadTableAgencyForMap() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Maps each active agency's _id to its name. A HashMap keeps no order, and a repeated _id
        // would keep the name read last. Callers get null rather than an empty map when no agency
        // is active.
        Map<Integer, String> map = new HashMap<Integer, String>();

        dbHelper = ProfileOpenHelper.getInstance(context);
        db = dbHelper.getReadableDatabase();

        String[] columns = {
                "_id",
                "isactive",
                "name",
        };
        try {
            cursor = db.query(
                    "agency",  // The table to query
                    columns,            // The columns to return
                    "isactive=1",     // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    null                 // The sort order
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // The name is read from index 2 because isactive also sits in the column list.
                    map.put(cursor.getInt(0), cursor.getString(2));
                    cursor.moveToNext();
                }
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return map;
    }

    public boolean DeleteAgency(int id) {
        // Deletes only the agency row; any agencypic row stays until DeleteAgencyPic is called. It
        // returns true whatever happens.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        String[] selectionArgs = new String[1];
        selectionArgs[0] = Integer.toString(id);

        try {
            db.delete("agency", "_id=?", selectionArgs);
            db.execSQL("VACUUM");
        } catch (SQLException e) {
            Log.e("Error deleteing job", e.toString());
        }
        return true;
    }

    // Table AgencyPic

    public void UpdateTableAgencyPic(final AgencyPicModel agencyPicModel, boolean newAgency) {
        // Unlike the other agency writes, this one checks the table: it updates only when a row
        // with this _id exists and newAgency is false, otherwise it inserts. Example: row 4
        // present with newAgency false updates; row 4 missing inserts even with newAgency false.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("_id", agencyPicModel.Id);
        values.put("pic", agencyPicModel.Pic);

        // ReadRecordAgencyPic reassigns dbHelper from the same context; db was obtained before
        // that call and is used for the write.
        if (ReadRecordAgencyPic(agencyPicModel.Id) != null && !newAgency) {
            String[] selectionArgs = new String[1];
            selectionArgs[0] = Integer.toString(agencyPicModel.Id);

            try {
                db.update("agencypic", values, "_id=?", selectionArgs);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        } else {
            try {
                db.insert("agencypic", null, values);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        }
    }

    public AgencyPicModel ReadRecordAgencyPic(int idAgency) {
        // Loads the picture bytes for one agency. It returns null both when the row is absent and
        // on a query error, and UpdateTableAgencyPic treats both cases as absent.
        AgencyPicModel record = null;

        dbHelper = ProfileOpenHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        String[] columns = {
                "_id",
                "pic"
        };

        String[] selectionArgs = new String[1];
        selectionArgs[0] = Integer.toString(idAgency);

        try {
            cursor = db.query(
                    "agencypic",  // The table to query
                    columns,            // The columns to return
                    "_id = ?", // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                    // don't group the rows
                    null,                     // don't filter by row groups
                    null                         // The sort order
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                cursor.moveToLast();
                record = new AgencyPicModel();
                record.Id = cursor.getInt(0);
                // Pic is read as raw bytes, the same form UpdateTableAgencyPic stores.
                record.Pic = cursor.getBlob(1);
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return record;
    }

    public boolean DeleteAgencyPic(int id) {
        // Deletes the picture row by agency _id and compacts the file; it returns true whatever
        // happens.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        String[] selectionArgs = new String[1];
        selectionArgs[0] = Integer.toString(id);

        try {
            db.delete("agencypic", "_id=?", selectionArgs);
            db.execSQL("VACUUM");
        } catch (SQLException e) {
            Log.e("Error deleteing job", e.toString());
        }
        return true;
    }

    // Table News

    public long UpdateTableNews(final NewsModel newsModel) {
        // Upserts keyed on newsid, not on _id; ReadNews supplies the _id of an existing row or 0.
        // Returns the new rowid after an insert (-1 if SQLiteDatabase.insert reports a failure),
        // and 0 after an update or a caught error.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("newsid", newsModel.NewsId);
        values.put("status", newsModel.Status);
        values.put("header", newsModel.Header);
        values.put("detail", newsModel.Detail);
        values.put("brief", newsModel.Brief);
        values.put("editor", newsModel.Editor);
        values.put("date", newsModel.Date);
        values.put("timestamp", newsModel.TimeStamp);
        values.put("picsQty", newsModel.PicsQty);
        // Each media entry is followed by ';'. Example: {"a","b"} is stored as "a;b;", and
        // String.split(";") turns that back into {"a","b"} because trailing empty strings are
        // dropped. A null or empty array is stored as "".
        String medias = "";
        if(newsModel.Medias!=null)
            for(int i=0;i<newsModel.Medias.length;i++)
                medias+=newsModel.Medias[i]+";";
        values.put("medias", medias);
        values.put("pic1", newsModel.Pic1);
        values.put("backup", newsModel.Backup);
        values.put("isdelete", newsModel.IsDelete);
        values.put("subcategory_id", newsModel.Subcategory_Id);
        values.put("agency_id", newsModel.Agency_Id);

        // ReadNews reads the dbHelper assigned at the top of this method.
        if (ReadNews(newsModel.NewsId) == 0) {       // registro nuevo
            try {
                return db.insert("news", null, values);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        } else {

            String[] selectionArgs = new String[1];
            selectionArgs[0] = Long.toString(newsModel.NewsId);

            try {
                // Every row with this newsid is rewritten. _id is not in values, so the existing
                // key is kept.
                db.update("news", values, "newsid=?", selectionArgs);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        }
        return 0;
    }

    private int ReadNews(int newsId) {
        // Returns the _id of the last row with this newsid, or 0 when none matches or the query
        // fails. It uses dbHelper as its caller left it.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        String[] columns = {
                "_id"
        };

        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString(newsId);

        try {
            cursor = db.query(
                    "news",  // The table to query
                    columns,            // The columns to return
                    "newsid = ?", // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                    // don't group the rows
                    null,                     // don't filter by row groups
                    null                         // The sort order
            );

            if (cursor.getCount() == 0) {
                return 0;
            } else {
                cursor.moveToLast();
                // The value is taken before the finally block closes the cursor.
                return cursor.getInt(0);
            }
        } catch (SQLException ex) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    public NewsModel ReadRecordNews(int newsId) {
        NewsModel news = null;

        // Loads one news by newsid with its own column list, so its index mapping differs from
        // copyNews; each getter index has to follow the list in its own method.
        dbHelper = ProfileOpenHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        String[] columns = {
                "_id",
                "newsid",
                "header",
                "detail",
                "brief",
                "editor",
                "date",
                "timestamp",
                "picsQty",
                "status",
                "pic1",
                "subcategory_id",
                "agency_id",
                "medias",
                "backup",
                "isdelete"
        };

        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString(newsId);

        try {
            cursor = db.query(
                    "news",  // The table to query
                    columns,            // The columns to return
                    "newsid = ?", // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                    // don't group the rows
                    null,                     // don't filter by row groups
                    null                         // The sort order
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                // If several rows share the newsid, the last in cursor order is returned.
                cursor.moveToLast();
                news = new NewsModel();
                news.Id = cursor.getInt(0);
                news.NewsId = cursor.getInt(1);
                news.Header = cursor.getString(2);
                news.Detail = cursor.getString(3);
                news.Brief = cursor.getString(4);
                news.Editor = cursor.getString(5);
                news.Date = cursor.getString(6);
                news.TimeStamp = cursor.getLong(7);
                news.PicsQty = cursor.getInt(8);
                news.Status = cursor.getInt(9);
                news.Pic1 = cursor.getBlob(10);
                news.Subcategory_Id = cursor.getInt(11);
                news.Agency_Id = cursor.getInt(12);
                // A stored "a;b;" becomes {"a","b"}, while a stored "" becomes a one-element array
                // holding "", not an empty array.
                news.Medias = cursor.getString(13).split(";");
                news.Backup = cursor.getString(14);
                news.IsDelete = cursor.getString(15);
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return news;
    }

    public List<NewsModel> ReadTableNews(long categoryId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        dbHelper = ProfileOpenHelper.getInstance(context);
        db = dbHelper.getReadableDatabase();

        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString(categoryId);

        try {
            // Selects every column, so copyNews reads them in table order. Rows are filtered on
            // category_id and sorted newest newsid first.
            cursor = db.query(
                    "news",  // The table to query
                    null,            // The columns to return
                    "category_id = ?",
                    // The columns for the WHERE clause
                    selectionArgs, // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    "newsid DESC"                 // The sort order
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                // copyNews finishes before the finally block closes the cursor, so the returned
                // list is complete. The method returns null both for no rows and for a query
                // error.
                return copyNews(cursor);
            }
        } catch (SQLException ex) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public List<NewsModel> ReadTableNews() {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        // Returns all news not flagged 'Y' in isdelete, newest timestamp first.
        dbHelper = ProfileOpenHelper.getInstance(context);
        db = dbHelper.getReadableDatabase();

        String[] selectionArgs = new String[1];
        selectionArgs[0] = "Y";

        try {
            // The explicit IS NULL test is needed because in SQL NULL <> 'Y' is not true, so rows
            // with no isdelete value would otherwise drop out. Example: NULL is kept, 'N' is kept,
            // 'Y' is skipped.
            cursor = db.query(
                    "news",  // The table to query
                    null,            // The columns to return
                    "isdelete IS NULL OR isdelete <> ?",
                    // The columns for the WHERE clause
                    selectionArgs, // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    "timestamp DESC"                 // The sort order
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                return copyNews(cursor);
            }
        } catch (SQLException ex) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Maps each row of a SELECT * cursor by position. It assumes the table order _id, newsid,
     * status, header, detail, brief, editor, date, timestamp, picsQty, medias, pic1, backup,
     * isdelete, subcategory_id, agency_id, so adding or moving a column shifts every later index.
     */
    private List<NewsModel> copyNews(Cursor cursor) {
        NewsModel news;
        List<NewsModel> listNews = new ArrayList<>();
        // For an empty cursor, moveToFirst fails and isAfterLast is true, so the loop never runs
        // and an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            news = new NewsModel();
            news.Id = cursor.getInt(0);
            news.NewsId = cursor.getInt(1);
            news.Status = cursor.getInt(2);
            news.Header = cursor.getString(3);
            news.Detail = cursor.getString(4);
            news.Brief = cursor.getString(5);
            news.Editor = cursor.getString(6);
            news.Date = cursor.getString(7);
            news.TimeStamp = cursor.getLong(8);
            news.PicsQty = cursor.getInt(9);
            // Uses the same ';' split as ReadRecordNews.
            news.Medias = cursor.getString(10).split(";");
            news.Pic1 = cursor.getBlob(11);
            news.Backup = cursor.getString(12);
            news.IsDelete = cursor.getString(13);
            news.Subcategory_Id = cursor.getInt(14);
            news.Agency_Id = cursor.getInt(15);
            listNews.add(news);
            cursor.moveToNext();
        }
        return listNews;
    }

    public boolean DeleteNews(int id,boolean favorite) {
        // Matches newsid, not _id. Unlike the other deletes, it reports a caught SQLException as
        // false, including one thrown by VACUUM after the delete has already taken effect.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        String[] selectionArgs = new String[1];
        selectionArgs[0] = Integer.toString(id);

        try {
            db.delete("news", "newsid=?"
                    +(favorite?" AND isdelete='Y'":"")   // with favorite set, only news flagged isdelete='Y' are removed
                    , selectionArgs);
            // Same VACUUM rule as the other deletes: an open transaction makes it throw, which
            // here turns the result into false.
            db.execSQL("VACUUM");

        } catch (SQLException e) {
            Log.e("Error deleteing job", e.toString());
            return false;
        }
        return true;
    }

    public boolean DeleteNews() {
        // Runs the flag step and the delete as two separate statements without a transaction, so
        // the flag stays in place if the delete fails.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {// flag news that are favourite or read, then drop every unflagged news
            // Example: news 10 with a newsfavliked row of type F gets isdelete 'Y' and survives
            // the delete; news 11 whose only newsfavliked row has type V keeps a NULL isdelete and
            // is removed. Rows flagged 'Y' earlier are kept even if their F or R entry is gone.
            db.execSQL("UPDATE news SET isdelete = 'Y' WHERE _id IN (SELECT n1.\"_id\" FROM news n1 INNER JOIN newsfavliked n2 ON n1.newsid = n2.newsid AND (n2.type = 'F' OR n2.type = 'R'))");
            // ISNULL is SQLite's postfix form of IS NULL, so rows with no flag and rows flagged
            // 'N' are both removed.
            db.delete("news", "isdelete ISNULL OR isdelete='N'", null);
            db.execSQL("VACUUM");

        } catch (SQLException e) {
            Log.e("Error deleteing job", e.toString());
            // Any error in either statement or in VACUUM returns false.
            return false;
        }
        return true;
    }

    public List<NewsModel> ReadNewsList(String orderBy, String orderType, String subcategoryId, String contains) {
        // Builds a SELECT * over news from up to two optional filters and an optional sort, with
        // the filter values bound in placeholder order. Returns copyNews's list, which is empty
        // when nothing matches, or null on a query error.
        dbHelper = ProfileOpenHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<String> queryArgs = new ArrayList<String>();
        String query = "SELECT " + " * FROM ";
        query += "news";
        // With both filters, the category must match and the text must appear in header or brief;
        // contains is bound twice, once for each LIKE. Example: subcategoryId "4" and contains
        // "port" give args {"4","port","port"} and match a header "Report" in category 4. '%' || ?
        // || '%' matches the text anywhere, and any % or _ inside contains still acts as a
        // wildcard.
        if (subcategoryId != null && contains != null) {
            query +=
                    " WHERE" + " Category_id=?" + " and " +
                            " (header LIKE '%' || ? || '%' or brief LIKE '%' || ? || '%')";
            queryArgs.add(subcategoryId);
            queryArgs.add(contains);
            queryArgs.add(contains);
        }
        if (subcategoryId != null && contains == null) {
            // Category_id and category_id name the same column, because SQLite identifiers ignore
            // case.
            query += " WHERE" + " Category_id=?";
            queryArgs.add(subcategoryId);
        }
        if (subcategoryId == null && contains != null) {
            // With this filter alone the OR is the whole WHERE clause, so it needs no parentheses.
            query +=
                    " WHERE" + " header LIKE '%' || ? || '%' or brief LIKE '%' || ? || '%'";
            queryArgs.add(contains);
            queryArgs.add(contains);
        }
        // The sort is added only when both parts are given. It is appended as text rather than
        // bound, so orderBy must name a news column and orderType must be ASC or DESC. Example:
        // ("timestamp", "DESC") appends " order by timestamp DESC".
        query += ((orderType != null) && (orderBy != null) ? " order by " + orderBy + " " + orderType : "");

        Cursor cursor = null;
        List<NewsModel> listNews = null;
        try {
            // With no filter, queryArgs converts to an empty array, which matches a query without
            // placeholders.
            cursor = db.rawQuery(query, queryArgs.toArray(new String[0]));
            listNews = copyNews(cursor);
        } catch (SQLException ex) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return listNews;
    }

    // Table PicsEntity

    public int UpdateTablePicsEntity(final PicsEntityModel picsEntityModel) {
        // Stores the extra pictures of one news, keyed on newsid. Returns the insert rowid
        // narrowed to int (-1 if the insert fails), and 0 after an update.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("newsid", picsEntityModel.NewsId);
        values.put("pic2", picsEntityModel.Pic2);
        values.put("pic3", picsEntityModel.Pic3);
        values.put("pic4", picsEntityModel.Pic4);
        values.put("pic5", picsEntityModel.Pic5);
        values.put("pic6", picsEntityModel.Pic6);

        long data = 0;
        // ReadRecordPicsEntity reads the dbHelper assigned at the top of this method.
        if (ReadRecordPicsEntity(picsEntityModel.NewsId) == 0) {
            try {
                data = db.insert("picsentity", null, values);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        } else {
            String[] selectionArgs = new String[1];
            selectionArgs[0] = Integer.toString(picsEntityModel.NewsId);

            try {
                // Rewrites all five picture columns of every row for this newsid; a null field in
                // the model stores NULL.
                db.update("picsentity", values, "newsid=?", selectionArgs);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        }
        return (int) data;
    }

    private int ReadRecordPicsEntity(int newsId) {
        // Returns the _id of the last picsentity row for the news, or 0 when there is none or the
        // query fails. It uses dbHelper as its caller left it.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        String[] columns = {
                "_id"
        };

        String[] selectionArgs = new String[1];
        selectionArgs[0] = Integer.toString(newsId);

        try {
            cursor = db.query(
                    "picsentity",  // The table to query
                    columns,            // The columns to return
                    "newsid = ?", // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                    // don't group the rows
                    null,                     // don't filter by row groups
                    null                         // The sort order
            );
            if (cursor.getCount() == 0)
                return 0;
            cursor.moveToLast();
            return cursor.getInt(0);
        } catch (SQLException ex) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    public PicsEntityModel ReadTablePicsEntity(final int id) {
        PicsEntityModel picsEntityModel = null;
        Cursor cursor = null;

        // The id parameter is a newsid and is matched against the newsid column. Returns null when
        // the news has no picture row.
        dbHelper = ProfileOpenHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] columns = {
                "_id",
                "newsid",
                "pic2",
                "pic3",
                "pic4",
                "pic5",
                "pic6"

        };
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Integer.toString(id);

        try {
            cursor = db.query(
                    "picsentity",  // The table to query
                    columns,            // The columns to return
                    "newsid = ?", // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                    // don't group the rows
                    null,                     // don't filter by row groups
                    null                         // The sort order
            );
            if (cursor.getCount() == 0)
                return null;
            // If several rows share the newsid, the last in cursor order is returned.
            cursor.moveToLast();
            picsEntityModel = new PicsEntityModel();
            picsEntityModel.Id = cursor.getInt(0);
            picsEntityModel.NewsId = cursor.getInt(1);
            picsEntityModel.Pic2 = cursor.getBlob(2);
            picsEntityModel.Pic3 = cursor.getBlob(3);
            picsEntityModel.Pic4 = cursor.getBlob(4);
            picsEntityModel.Pic5 = cursor.getBlob(5);
            picsEntityModel.Pic6 = cursor.getBlob(6);

        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return picsEntityModel;
    }

    // Date News

    public void UpdateTableDateNews(int category, String date) {
        // Keeps one date string per category_id: the first write inserts and later ones overwrite
        // it. The date is stored as given, without parsing.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("category_id", category);
        values.put("date", date);

        // RecordDateNewsExist uses the dbHelper assigned above. A query error there reads as
        // absent and leads to an insert.
        if (!RecordDateNewsExist(category)) {     // registro nuevo
            try {
                db.insert("datenews", null, values);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        } else {
            String[] selectionArgs = new String[1];
            selectionArgs[0] = Integer.toString(category);
            try {
                db.update("datenews", values, "category_id=?", selectionArgs);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        }
    }

    public String ReadRecordDateNews(int category) {
        // Returns "" when no row exists or the query fails.
        dbHelper = ProfileOpenHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        String[] columns = {
                "date"
        };

        String[] selectionArgs = new String[1];
        selectionArgs[0] = Integer.toString(category);

        try {
            cursor = db.query(
                    "datenews",  // The table to query
                    columns,            // The columns to return
                    "category_id = ?", // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                    // don't group the rows
                    null,                     // don't filter by row groups
                    null
            );

            if (cursor.getCount() == 0) {
                return "";
            } else {
                // If several rows share the category, the date of the last one in cursor order is
                // returned.
                cursor.moveToLast();
                return cursor.getString(0);
            }
        } catch (SQLException ex) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return "";
    }

    private boolean RecordDateNewsExist(int category) {
        // True when any datenews row has this category_id; false when there is none or the query
        // fails. It uses dbHelper as its caller left it.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        String[] columns = {
                "date"
        };

        String[] selectionArgs = new String[1];
        selectionArgs[0] = Integer.toString(category);

        try {
            cursor = db.query(
                    "datenews",  // The table to query
                    columns,            // The columns to return
                    "category_id = ?", // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                    // don't group the rows
                    null,                     // don't filter by row groups
                    null                         // The sort order
            );
            return (cursor.getCount() != 0);
        } catch (SQLException ex) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    // Table NewsFavLiked

    public int ReadCountNewsFav(String type) {
        // Counts newsfavliked rows of one type with count(*); a query error also gives 0.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int count=0;

        dbHelper = ProfileOpenHelper.getInstance(context);
        db = dbHelper.getReadableDatabase();

        String queryStr= "select count(*) from newsfavliked where type=?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = type;
        try {
            cursor = db.rawQuery(queryStr, selectionArgs);
            if (cursor.getCount() == 0) {
                return 0;
            } else {
                cursor.moveToFirst();
                count=cursor.getInt(0);
            }
        } catch (SQLException ex) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    public long UpdateTableNewsFav(final NewsFavLikedModel newsFavLikedModel) {
        // Upserts one newsfavliked row. For type V or C the lookup includes the date, so each
        // (news, type, date) has its own row and a repeat adds one to its count. For other types
        // the lookup ignores the date and a repeat overwrites the matched row with the passed
        // values. Returns the rowid after an insert, and 0 otherwise.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("newsid", newsFavLikedModel.NewsId);
        values.put("date", newsFavLikedModel.Date);
        values.put("type", newsFavLikedModel.Type);
        // backup is reset to "0" on every write, so ReadAddsFavoriteNews picks the row up again
        // until SetFavoriteNews marks it.
        values.put("backup", "0");
        values.put("count", newsFavLikedModel.Count);

        NewsFavLikedModel nflm;
        // Type must be non-null because equals is called on it. ExistsNewsFav returns the smallest
        // matching _id, or 0 when there is none.
        int exist = ExistsNewsFav(newsFavLikedModel.NewsId, newsFavLikedModel.Type, newsFavLikedModel.Type.equals("V") || newsFavLikedModel.Type.equals("C") ? newsFavLikedModel.Date : null);
        // On the first write the row is inserted with the passed Count as it is, without adding
        // one.
        if (exist == 0) {
            try {
                return db.insert("newsfavliked", null, values);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        } else {

            String[] selectionArgs = new String[1];

            try {
                if (newsFavLikedModel.Type.equals("V") || newsFavLikedModel.Type.equals("C")) {
                    // Re-reads the row that ExistsNewsFav found in order to get its stored count.
                    // Example: a stored count of 3 with a passed Count of 1 writes 4; the passed
                    // Count is ignored on this path.
                    nflm = ReadTableNewsFav(newsFavLikedModel.NewsId, newsFavLikedModel.Type, newsFavLikedModel.Type.equals("V") || newsFavLikedModel.Type.equals("C") ? newsFavLikedModel.Date : null);
                    nflm.Count++;
                    values.put("count", nflm.Count);
                    values.put("_id", nflm.Id);
                    selectionArgs[0] = Integer.toString(nflm.Id);
                } else {
                    // For other types the _id found by ExistsNewsFav is reused, and count, date
                    // and backup come from the argument.
                    values.put("_id", exist);
                    selectionArgs[0] = Integer.toString(exist);
                }
                // only the matched row is updated, other types of the same news keep theirs
                db.update("newsfavliked", values, "_id=?", selectionArgs);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        }
        return 0;
    }

    public NewsFavLikedModel ReadTableNewsFav(final int newsId, String type, String date) {
        NewsFavLikedModel newsFavLikedModel = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Finds the row for (newsid, type), narrowed to that date when date is non-empty; a null
        // or empty date drops the date test. Sorting by _id DESC and taking the last row returns
        // the matching row with the smallest _id.
        dbHelper = ProfileOpenHelper.getInstance(context);
        db = dbHelper.getReadableDatabase();

        String[] columns = {
                "_id",
                "newsid",
                "date",
                "type",
                "backup",
                "count"
        };

        String filter = "newsid = ?" + " AND " + "type = ?" + (date != null && date.length() > 0 ? " AND date = ?" : "");
        // The array length follows the same date test as the filter, so placeholders and arguments
        // always agree: 2 without a date, 3 with one.
        String[] selectionArgs = new String[2 + (date != null && date.length() > 0 ? 1 : 0)];
        selectionArgs[0] = Integer.toString(newsId);
        selectionArgs[1] = type;
        if (date != null && date.length() > 0)
            selectionArgs[2] = date;
        try {
            cursor = db.query(
                    "newsfavliked",  // The table to query
                    columns,            // The columns to return
                    filter, // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                    // don't group the rows
                    null,                     // don't filter by row groups
                    "_id DESC"                         // The sort order
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                cursor.moveToLast();
                newsFavLikedModel = new NewsFavLikedModel();
                newsFavLikedModel.Id = cursor.getInt(0);
                newsFavLikedModel.NewsId = cursor.getInt(1);
                newsFavLikedModel.Date = cursor.getString(2);
                newsFavLikedModel.Type = cursor.getString(3);
                newsFavLikedModel.Backup = cursor.getString(4);
                newsFavLikedModel.Count = cursor.getInt(5);
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return newsFavLikedModel;
    }

    public int ExistsNewsFav(int newsId, String type, String date) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Uses the same filter as ReadTableNewsFav but returns only the smallest matching _id, or
        // 0 when there is none or the query fails.
        dbHelper = ProfileOpenHelper.getInstance(context);
        db = dbHelper.getReadableDatabase();
        String[] columns = {
                "_id",
        };

        String filter = "newsid = ?" + " AND " + "type = ?" + (date != null && date.length() > 0 ? " AND date = ?" : "");
        String[] selectionArgs = new String[2 + (date != null && date.length() > 0 ? 1 : 0)];
        selectionArgs[0] = Integer.toString(newsId);
        selectionArgs[1] = type;
        if (date != null && date.length() > 0)
            selectionArgs[2] = date;
        try {
            cursor = db.query(
                    "newsfavliked",  // The table to query
                    columns,            // The columns to return
                    filter, // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                    // don't group the rows
                    null,                     // don't filter by row groups
                    "_id DESC"                         // The sort order
            );

            if (cursor.getCount() == 0) {
                return 0;
            } else {
                cursor.moveToLast();
                return cursor.getInt(0);
            }
        } catch (SQLException ex) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    public boolean DeleteNewsFav(int id, String type) {
        // Deletes every row of the given type for one newsid, across all dates. No VACUUM runs
        // here, and the result is true whatever happens.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        String[] selectionArgs = new String[2];
        selectionArgs[0] = Integer.toString(id);
        selectionArgs[1] = type;
        try {
            db.delete("newsfavliked", "newsid=? AND type=?", selectionArgs);
        } catch (SQLException e) {
            Log.e("Error deleteing job", e.toString());
        }
        return true;
    }

    public boolean DeleteNewsFav(String type) {
        // Removes every row of one type across all news, then compacts the file; it returns true
        // whatever happens.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        String[] selectionArgs = new String[1];
        selectionArgs[0] = type;

        try {
            db.delete("newsfavliked", "type=?", selectionArgs);
            db.execSQL("VACUUM");
        } catch (SQLException e) {
            Log.e("Error deleteing job", e.toString());
        }
        return true;
    }

    public int[] ReadAddsFavoriteNews() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int[] list;

        // Lists the newsid of each row whose backup is "0", whatever its type. A news with several
        // such rows appears several times. Returns null when there are none.
        dbHelper = ProfileOpenHelper.getInstance(context);
        db = dbHelper.getReadableDatabase();

        String[] columns = {
                "newsid",
        };

        String filter = "backup = ?";

        String[] selectionArgs = new String[1];
        selectionArgs[0] = "0";
        try {
            cursor = db.query(
                    "newsfavliked",  // The table to query
                    columns,            // The columns to return
                    filter, // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                    // don't group the rows
                    null,                     // don't filter by row groups
                    null                        // The sort order
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                list = new int[cursor.getCount()];
                cursor.moveToFirst();
                int i = 0;
                while (!cursor.isAfterLast()) {
                    list[i++] = cursor.getInt(0);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    public void SetFavoriteNews() {
        // Marks every newsfavliked row as backup "1", whatever its type, including rows written
        // after the last ReadAddsFavoriteNews call. The method returns nothing about the outcome.
        dbHelper = ProfileOpenHelper.getInstance(context);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("backup", "1");        // pongo todos a '1'

        try {                                                               // actualizo a todos a '1'
            db.update("newsfavliked", values,null, null);
        } catch (SQLException e) {
            Log.e("Error writing new job", e.toString());
        }
    }

    public List<NewsModel> ReadNewsFavList(String orderBy, String orderType, String subcategory, String contains, boolean isFav) {
        // Lists news joined to their newsfavliked entries, of type F when isFav is true and R
        // otherwise, with the same optional filters and sort as ReadNewsList. Returns an empty
        // list when nothing matches and null on a query error.
        dbHelper = ProfileOpenHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<String> queryArgs = new ArrayList<String>();
        // Columns are named explicitly, and date and backup are qualified with n1 because
        // newsfavliked has columns with the same names. medias and isdelete are not selected, so
        // those fields stay unset in the results.
        String query = "SELECT " +
                "n1._id,n1.newsid,header,detail,brief,editor,n1.date,timestamp,picsQty,status,pic1,subcategory_id,agency_id,n1.backup" +
                " FROM ";
        // The type letter is fixed by the boolean and placed in the join condition. A news with
        // several matching newsfavliked rows appears once per row, since there is no DISTINCT.
        query += "news" + " n1 INNER JOIN " + "newsfavliked" + " n2 on n1.newsid = n2.newsid and n2.type = '" + (isFav ? "F" : "R") + "' ";
        if (subcategory != null && contains != null) {
            query +=
                    " WHERE" + " Category_id=?" + " and " +
                            " (header LIKE '%' || ? || '%' or brief LIKE '%' || ? || '%')";
            queryArgs.add(subcategory);
            queryArgs.add(contains);
            queryArgs.add(contains);
        }
        if (subcategory != null && contains == null) {
            query += " WHERE" + " Category_id=?";
            queryArgs.add(subcategory);
        }
        if (subcategory == null && contains != null) {
            query +=
                    " WHERE" + " header LIKE '%' || ? || '%' or brief LIKE '%' || ? || '%'";
            queryArgs.add(contains);
            queryArgs.add(contains);
        }
        // Same appended sort as in ReadNewsList. A column present in both tables, such as date,
        // needs the n1. prefix, or SQLite reports an ambiguous column name.
        query += ((orderType != null) && (orderBy != null) ? " order by " + orderBy + " " + orderType : "");

        Cursor cursor = null;
        NewsModel record;
        List<NewsModel> listNews = new ArrayList<NewsModel>();
        try {
            cursor = db.rawQuery(query, queryArgs.toArray(new String[0]));

            // For an empty cursor moveToFirst is false, so the loop body never runs and the list
            // stays empty.
            if (cursor.moveToFirst()) {
                do {
                    record = new NewsModel();
                    record.Id = cursor.getInt(0);
                    record.NewsId = cursor.getInt(1);
                    record.Header = cursor.getString(2);
                    record.Detail = cursor.getString(3);
                    record.Brief = cursor.getString(4);
                    record.Editor = cursor.getString(5);
                    record.Date = cursor.getString(6);
                    record.TimeStamp = cursor.getLong(7);
                    record.PicsQty = cursor.getInt(8);
                    record.Status = cursor.getInt(9);
                    record.Pic1 = cursor.getBlob(10);
                    record.Subcategory_Id = cursor.getInt(11);
                    record.Agency_Id = cursor.getInt(12);
                    record.Backup = cursor.getString(13);
                    listNews.add(record);
                } while (cursor.moveToNext());
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return listNews;
    }

    public String[] ReadDateOfNewsFav(String type) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String[] list;

        // Returns the distinct dates of rows of one type that still have backup 0, in ascending
        // text order; null when there are none.
        dbHelper = ProfileOpenHelper.getInstance(context);
        db = dbHelper.getReadableDatabase();

        String query = "SELECT DISTINCT date FROM newsfavliked WHERE backup=0 AND TYPE=? ORDER BY date";
        try {
            String[] selectionArgs = new String[1];
            selectionArgs[0] = type;
            cursor = db.rawQuery(query, selectionArgs);
            int nCount;
            if ((nCount = cursor.getCount()) == 0) {
                return null;
            } else {
                list = new String[nCount];
                cursor.moveToFirst();
                // The loop runs once for each of the nCount cursor rows.
                for (int i = 0; i < nCount; i++) {
                    list[i] = cursor.getString(0);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    public int[] ReadIdOfNewsFav(String date, String type, int count) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int[] list;

        // Returns the newsids of one date and type that are not yet backed up, in ascending order.
        // A count of 0 skips the count test. Example: count 3 adds " AND count=? " and binds
        // {date, type, "3"}.
        dbHelper = ProfileOpenHelper.getInstance(context);
        db = dbHelper.getReadableDatabase();

        String query = "SELECT newsid FROM newsfavliked WHERE date= ? AND backup=0 AND TYPE=? " +
                (count == 0 ? "" : " AND count=? ") + " ORDER BY " + "newsid";
        try {
            String[] selectionArgs = new String[2 + (count == 0 ? 0 : 1)];
            selectionArgs[0] = date;
            selectionArgs[1] = type;
            if (count > 0)
                selectionArgs[2] = String.valueOf(count);
            cursor = db.rawQuery(query, selectionArgs);
            int nCount;
            // Returns null rather than an empty array when nothing matches.
            if ((nCount = cursor.getCount()) == 0) {
                return null;
            } else {
                list = new int[nCount];
                cursor.moveToFirst();
                for (int i = 0; i < nCount; i++) {
                    list[i] = cursor.getInt(0);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    public int[] ReadCountOfNewsClick(String type) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int[] list;

        // Returns each distinct count value recorded for a type, across all backup states. A value
        // shared by many news appears once.
        dbHelper = ProfileOpenHelper.getInstance(context);
        db = dbHelper.getReadableDatabase();

        String query = "SELECT DISTINCT count FROM newsfavliked WHERE TYPE=? ORDER BY newsid";
        try {
            String[] selectionArgs = new String[1];
            selectionArgs[0] = type;
            cursor = db.rawQuery(query, selectionArgs);
            int nCount;
            if ((nCount = cursor.getCount()) == 0) {
                return null;
            } else {
                list = new int[nCount];
                cursor.moveToFirst();
                for (int i = 0; i < nCount; i++) {
                    list[i] = cursor.getInt(0);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    //Table publicity

    public void UpdateTablePublicity(final PublicityModel publicityModel) {
        // Upserts one publicity keyed on _id. ReadRecordPublicity returns 0 both for a missing row
        // and for a row whose _id is 0, so an Id of 0 always takes the insert path.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_id", publicityModel.Id);
        values.put("name", publicityModel.Name);
        values.put("abstrac", publicityModel.Abstrac);
        values.put("business_phone", publicityModel.Business_Phone);
        values.put("address", publicityModel.Address);
        values.put("description", publicityModel.Description);
        values.put("schedule", publicityModel.Schedule);
        values.put("expiration", publicityModel.Expiration);
        values.put("url", publicityModel.Url);
        // Media entries are joined with ';' in the same way as in UpdateTableNews.
        String medias = "";
        if(publicityModel.Medias!=null)
            for(int i=0;i<publicityModel.Medias.length;i++)
                medias+=publicityModel.Medias[i]+";";
        values.put("medias", medias);
        values.put("position", publicityModel.Position);
        // lastshow is written from the model on every save, so a caller that changes only one
        // field still rewrites the whole row.
        values.put("lastshow", publicityModel.LastShow);


        if (ReadRecordPublicity(publicityModel.Id)==0) {
            try {
                db.insert("publicity", null, values);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        } else {

            String[] selectionArgs = new String[1];
            selectionArgs[0] = Long.toString(publicityModel.Id);

            try {
                db.update("publicity", values, "_id=?", selectionArgs);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        }
    }

    private long ReadRecordPublicity(int id) {
        // Returns the matching _id as a long, or 0 when there is none or the query fails. It uses
        // dbHelper as its caller left it.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        String[] columns = {
                "_id"
        };

        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString(id);

        try {
            cursor = db.query(
                    "publicity",  // The table to query
                    columns,            // The columns to return
                    "_id = ?", // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                    // don't group the rows
                    null,                     // don't filter by row groups
                    null                         // The sort order
            );

            if (cursor.getCount() == 0) {
                return 0;
            } else {
                cursor.moveToLast();
                return cursor.getLong(0);
            }
        } catch (SQLException ex) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    public List<PublicityModel> ReadTablePublicity() {
        PublicityModel publicity;
        List<PublicityModel> model = new ArrayList<>();

        // Returns every publicity row, expired ones included, with getters indexed by the column
        // list above; null for an empty table.
        dbHelper = ProfileOpenHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        String[] columns = {
                "_id",
                "name",
                "abstrac",
                "business_phone",
                "address",
                "description",
                "schedule",
                "expiration",
                "url",
                "medias",
                "position",
                "lastshow"
        };
        try {
            cursor = db.query(
                    "publicity",  // The table to query
                    columns,            // The columns to return
                    null,     // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    null                 // The sort order
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    publicity = new PublicityModel();
                    publicity.Id = cursor.getInt(0);
                    publicity.Name = cursor.getString(1);
                    publicity.Abstrac = cursor.getString(2);
                    publicity.Business_Phone = cursor.getString(3);
                    publicity.Address = cursor.getString(4);
                    publicity.Description = cursor.getString(5);
                    publicity.Schedule = cursor.getString(6);
                    publicity.Expiration = cursor.getString(7);
                    publicity.Url = cursor.getString(8);
                    // Same ';' split as the news readers: "a;b;" becomes {"a","b"}.
                    publicity.Medias = cursor.getString(9).split(";");
                    publicity.Position = cursor.getInt(10);
                    publicity.LastShow = cursor.getString(11);
                    model.add(publicity);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return model;
    }

    //Table publicityCat

    public void UpdateTablePublicityCat(final PublicityCatModel publicityCatModel) {
        // Keeps one row per (publicity, category) pair. A new pair is inserted; when the pair
        // exists, the update writes back the same two values, so the row stays as it was.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("publicity_id", publicityCatModel.Publicity_Id);
        values.put("category_id", publicityCatModel.Category_Id);


        // ReadRecordPublicityCat returns the stored publicity_id, so a publicity id of 0 reads as
        // missing.
        if (ReadRecordPublicityCat(publicityCatModel.Publicity_Id,publicityCatModel.Category_Id)==0) {
            try {
                db.insert("publicitycat", null, values);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        } else {

            String[] selectionArgs = new String[2];
            selectionArgs[0] = Long.toString(publicityCatModel.Publicity_Id);
            selectionArgs[1] = Long.toString(publicityCatModel.Category_Id);

            try {
                db.update("publicitycat", values,
                        "publicity_id = ? AND category_id = ?",
                        selectionArgs);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        }
    }

    private long ReadRecordPublicityCat(long publicityId,long categoryId) {
        // Returns the publicity_id of the matching pair, or 0 when there is none or the query
        // fails. It uses dbHelper as its caller left it.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        String[] columns = {
                "publicity_id"
        };

        String[] selectionArgs = new String[2];
        selectionArgs[0] = Long.toString(publicityId);
        selectionArgs[1] = Long.toString(categoryId);

        try {
            cursor = db.query(
                    "publicitycat",  // The table to query
                    columns,            // The columns to return
                    "publicity_id = ? AND category_id = ?", // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                    // don't group the rows
                    null,                     // don't filter by row groups
                    null                         // The sort order
            );

            if (cursor.getCount() == 0) {
                return 0;
            } else {
                cursor.moveToLast();
                return cursor.getLong(0);
            }
        } catch (SQLException ex) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    public List<PublicityCatModel> ReadTablePublicityCat() {
        PublicityCatModel publicity;
        List<PublicityCatModel> model = new ArrayList<>();

        // Returns every (publicity, category) pair with both ids read as long; null for an empty
        // table.
        dbHelper = ProfileOpenHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        String[] columns = {
                "publicity_id",
                "category_id"
        };
        try {
            cursor = db.query(
                    "publicitycat",  // The table to query
                    columns,            // The columns to return
                    null,     // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    null                 // The sort order
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    publicity = new PublicityCatModel();
                    publicity.Publicity_Id = cursor.getLong(0);
                    publicity.Category_Id = cursor.getLong(1);
                    model.add(publicity);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return model;
    }

    //Table PublicityPics

    public void UpdateTablePublicityPics(final PublicityPicsModel publicityPicsModel) {
        // Keeps one picture row per publicity_id, inserting or overwriting pic1 and pic2. A
        // publicity id of 0 always takes the insert path, because the lookup returns that id.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("publicity_id", publicityPicsModel.getPublicity_Id());
        values.put("pic1", publicityPicsModel.getPic1());
        values.put("pic2", publicityPicsModel.getPic2());


        if (ReadRecordPublicityPics(publicityPicsModel.getPublicity_Id())==0) {
            try {
                db.insert("publicitypics", null, values);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        } else {

            String[] selectionArgs = new String[1];
            selectionArgs[0] = Integer.toString(publicityPicsModel.getPublicity_Id());

            try {
                db.update("publicitypics", values, "publicity_id = ?", selectionArgs);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        }
    }

    private int ReadRecordPublicityPics(int id) {
        // Returns the publicity_id of the matching row, or 0; it uses dbHelper as its caller left
        // it.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        String[] columns = {
                "publicity_id"
        };

        String[] selectionArgs = new String[1];
        selectionArgs[0] = Integer.toString(id);

        try {
            cursor = db.query(
                    "publicitypics",  // The table to query
                    columns,            // The columns to return
                    "publicity_id = ?", // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                    // don't group the rows
                    null,                     // don't filter by row groups
                    null                         // The sort order
            );

            if (cursor.getCount() == 0) {
                return 0;
            } else {
                cursor.moveToLast();
                return cursor.getInt(0);
            }
        } catch (SQLException ex) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    public PublicityPicsModel ReadTablePublicityPics(int id) {
        PublicityPicsModel picture = null;

        // Reads the two pictures of one publicity through the model's setters; null when there is
        // no row or the query fails.
        dbHelper = ProfileOpenHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        String[] columns = {
                "publicity_id",
                "pic1",
                "pic2"
        };
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Integer.toString(id);
        try {
            cursor = db.query(
                    "publicitypics",  // The table to query
                    columns,            // The columns to return
                    "publicity_id = ?", // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                    // don't group the rows
                    null,                     // don't filter by row groups
                    null                         // The sort order
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                cursor.moveToLast();
                picture = new PublicityPicsModel();
                picture.setPublicity_Id(cursor.getInt(0));
                picture.setPic1(cursor.getBlob(1));
                picture.setPic2(cursor.getBlob(2));
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return picture;
    }

    //Publicity

    public List<PublicityModel> ReadPublicitySubcategory(List<Integer> listCat, int position) {
        // Lists unexpired publicity whose position shares at least one bit with the position
        // argument, limited to the given categories when listCat has entries. Returns null when
        // nothing matches or the query fails.
        dbHelper = ProfileOpenHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<PublicityModel> listVal = new ArrayList<PublicityModel>();
        String[] selectionArgs;
        String query="";
        // A null or empty listCat skips the join and keeps only the position and expiry tests.
        // Example: position 4 gives "select p1.* from publicity p1 WHERE  (p1.position & ?) ..."
        // with args {"4"}.
        if(listCat ==null || listCat.size()==0) {
            selectionArgs = new String[1];
            selectionArgs[0] = String.valueOf(position);
            query="select p1.* from publicity p1 WHERE ";
        }else {
            // Category ids come first in the args and the position comes last, matching the order
            // of the placeholders in the finished query.
            selectionArgs = new String[1 + listCat.size()];
            for(int i=0;i<listCat.size();i++)
                selectionArgs[i]=String.valueOf(listCat.get(i));
            selectionArgs[listCat.size()] = String.valueOf(position);
            // DISTINCT lists a publicity once even when it belongs to several of the requested
            // categories.
            query="select DISTINCT p1.* from publicity p1 INNER JOIN publicitycat p2 on p1._id = p2.publicity_id and "+
                    "p2.category_id in (";

            // Emits one placeholder per category, separated by commas. Example: listCat [3, 8]
            // builds "in (?,?)" with args {"3","8", position}.
            for(int i=0;i<listCat.size();i++)
                query+=(i==listCat.size()-1?"?":"?,");
            query+= ") and ";
        }
        // & is a bitwise AND, and any non-zero result counts as true. Example: a stored position 5
        // (binary 101) passes for argument 4 or 1 but not for 2. expiration is compared as text
        // with date('now'), the current UTC date as YYYY-MM-DD, so it must use that format to
        // compare correctly.
        query+=" (p1.position & ?) and p1.expiration >= date('now')";

        Cursor cursor = null;
        PublicityModel record;
        try {
            cursor = db.rawQuery(query, selectionArgs);
            if (cursor.getCount() == 0) {
                return null;
            } else {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    record = new PublicityModel();
                    // p1.* returns the publicity columns in table order; these indices assume that
                    // order matches the column list used by ReadTablePublicity.
                    record.Id = cursor.getInt(0);
                    record.Name = cursor.getString(1);
                    record.Abstrac = cursor.getString(2);
                    record.Business_Phone = cursor.getString(3);
                    record.Address = cursor.getString(4);
                    record.Description = cursor.getString(5);
                    record.Schedule = cursor.getString(6);
                    record.Expiration = cursor.getString(7);
                    record.Url = cursor.getString(8);
                    record.Medias = cursor.getString(9).split(";");
                    record.Position = cursor.getInt(10);
                    record.LastShow = cursor.getString(11);
                    listVal.add(record);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return listVal;
    }

    // PublicityStad

    public long UpdateTablePublicityStad(final PubStadModel pubStadModel) {
        // Counter upsert for publicitystad. A new (publicity, type, date) key is inserted with the
        // passed count; an existing one has its stored count raised by one, and the passed count
        // is ignored. Returns the rowid after an insert, and 0 otherwise.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("publicity_id", pubStadModel.PubId);
        values.put("date", pubStadModel.Date);
        values.put("type", pubStadModel.Type);
        values.put("count", pubStadModel.Count);


        String date=pubStadModel.Date;
        // A null or empty date drops the date from the key, so a row of that publicity and type
        // with any date matches.
        boolean exist = ExistsPubStad(pubStadModel.PubId, pubStadModel.Type, date);
        PubStadModel stored;
        if (!exist) {
            try {
                return db.insert("publicitystad", null, values);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        } else {
            try {
                // Re-reads the row that ExistsPubStad found; the matching row with the smallest
                // _id is the one incremented. Example: a stored count of 7 becomes 8.
                stored = ReadTablePubStad(pubStadModel.PubId, pubStadModel.Type, date);
                String[] selectionArgs = new String[1];
                selectionArgs[0] = Integer.toString(stored.Id);
                stored.Count++;
                values.put("count", stored.Count);
                values.put("_id", stored.Id);

                db.update("publicitystad", values, "_id=?", selectionArgs);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        }
        return 0;
    }

    public PubStadModel ReadTablePubStad(final int pubId, String type, String date) {
        PubStadModel pubStadModel = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Builds the filter the same way as ReadTableNewsFav, on publicitystad. _id DESC followed
        // by moveToLast returns the matching row with the smallest _id.
        dbHelper = ProfileOpenHelper.getInstance(context);
        db = dbHelper.getReadableDatabase();

        String[] columns = {
                "_id",
                "publicity_id",
                "date",
                "type",
                "count"
        };

        String filter = "publicity_id = ?" + " AND "
                + "type = ?"
                + (date != null && date.length() > 0 ? " AND date = ?" : "");
        // Two arguments without a date and three with one, kept in step with the filter text.
        String[] selectionArgs = new String[2 + (date != null && date.length() > 0 ? 1 : 0)];

        selectionArgs[0] = Integer.toString(pubId);
        selectionArgs[1] = type;
        if (date != null && date.length() > 0)
            selectionArgs[2] = date;
        try {
            cursor = db.query(
                    "publicitystad",  // The table to query
                    columns,            // The columns to return
                    filter, // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                    // don't group the rows
                    null,                     // don't filter by row groups
                    "_id DESC"                         // The sort order
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                cursor.moveToLast();
                pubStadModel = new PubStadModel();
                pubStadModel.Id = cursor.getInt(0);
                pubStadModel.PubId = cursor.getInt(1);
                pubStadModel.Date = cursor.getString(2);
                pubStadModel.Type = cursor.getString(3);
                pubStadModel.Count = cursor.getInt(4);

            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return pubStadModel;
    }

    public boolean ExistsPubStad(int pubId, String type, String date) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // True when any row matches. False for none and for a query error, which sends
        // UpdateTablePublicityStad to the insert path.
        dbHelper = ProfileOpenHelper.getInstance(context);
        db = dbHelper.getReadableDatabase();
        String[] columns = {
                "_id",
        };

        String filter = "publicity_id = ?" + " AND "
                + "type = ?"
                + (date != null && date.length() > 0 ? " AND date = ?" : "");
        String[] selectionArgs = new String[2 + (date != null && date.length() > 0 ? 1 : 0)];

        selectionArgs[0] = Integer.toString(pubId);
        selectionArgs[1] = type;
        if (date != null && date.length() > 0)
            selectionArgs[2] = date;
        try {
            cursor = db.query(
                    "publicitystad",  // The table to query
                    columns,            // The columns to return
                    filter, // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                    // don't group the rows
                    null,                     // don't filter by row groups
                    "_id DESC"                         // The sort order
            );

            if (cursor.getCount() == 0) {
                return false;
            } else {
                return true;
            }
        } catch (SQLException ex) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    public boolean DeletePubStad(String type) {
        // Deletes all rows of one type without a VACUUM; it returns true whatever happens.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        String[] selectionArgs = new String[1];
        selectionArgs[0] = type;

        try {
            db.delete("publicitystad", "type=?", selectionArgs);
        } catch (SQLException e) {
            Log.e("Error deleteing job", e.toString());
        }
        return true;
    }

    public String[] ReadDateOfPub(String type) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String[] list;

        // Returns the distinct dates of one type in ascending text order. Unlike the news version,
        // there is no backup filter. Returns null when there are none.
        dbHelper = ProfileOpenHelper.getInstance(context);
        db = dbHelper.getReadableDatabase();

        String query = "SELECT DISTINCT date FROM publicitystad WHERE TYPE=? ORDER BY date";
        try {
            String[] selectionArgs = new String[1];
            selectionArgs[0] = type;
            cursor = db.rawQuery(query, selectionArgs);
            int nCount;
            if ((nCount = cursor.getCount()) == 0) {
                return null;
            } else {
                list = new String[nCount];
                cursor.moveToFirst();
                for (int i = 0; i < nCount; i++) {
                    list[i] = cursor.getString(0);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    public int[] ReadIdOfPub(String date, String type, int count) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int[] list;

        // Returns the publicity ids of one date and type in ascending order. A count of 0 skips
        // the count test, and a positive count is bound as a third argument.
        dbHelper = ProfileOpenHelper.getInstance(context);
        db = dbHelper.getReadableDatabase();

        String query = "SELECT publicity_id FROM publicitystad WHERE date= ? AND TYPE=? " +
                (count == 0 ? "" : " AND count=? ") +
                " ORDER BY " + "publicity_id";
        try {
            String[] selectionArgs = new String[2 + (count == 0 ? 0 : 1)];
            selectionArgs[0] = date;
            selectionArgs[1] = type;
            if (count > 0)
                selectionArgs[2] = String.valueOf(count);
            cursor = db.rawQuery(query, selectionArgs);
            int nCount;
            if ((nCount = cursor.getCount()) == 0) {
                return null;
            } else {
                list = new int[nCount];
                cursor.moveToFirst();
                for (int i = 0; i < nCount; i++) {
                    list[i] = cursor.getInt(0);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    public int[] ReadCountOfPubClick(String type) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int[] list;

        // Returns each distinct count value recorded for a type; null when the type has no rows.
        dbHelper = ProfileOpenHelper.getInstance(context);
        db = dbHelper.getReadableDatabase();

        String query = "SELECT DISTINCT count FROM publicitystad WHERE TYPE=? ORDER BY publicity_id";
        try {
            String[] selectionArgs = new String[1];
            selectionArgs[0] = type;
            cursor = db.rawQuery(query, selectionArgs);
            int nCount;
            if ((nCount = cursor.getCount()) == 0) {
                return null;
            } else {
                list = new int[nCount];
                cursor.moveToFirst();
                for (int i = 0; i < nCount; i++) {
                    list[i] = cursor.getInt(0);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    // SyncObjects

    public long UpdateTableSyncObject(final SyncModel syncModel) {
        // Keeps one version per type. It inserts when ReadTableSyncObject finds none, otherwise it
        // rewrites the version of every row with that type. Returns the rowid after an insert, and
        // 0 otherwise.
        dbHelper = ProfileOpenHelper.getInstance(context);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("type", syncModel.Type);
        values.put("version", syncModel.Version);


        // ReadTableSyncObject reassigns dbHelper from the same context after db was obtained. A
        // query error there also reads as absent and leads to an insert.
        SyncModel stored = ReadTableSyncObject(syncModel.Type);
        if (stored==null) {
            try {
                return db.insert("syncobjects", null, values);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        } else {
            try {
                String[] selectionArgs = new String[1];
                selectionArgs[0] = syncModel.Type;

                db.update("syncobjects", values, "type=?", selectionArgs);
            } catch (SQLException e) {
                Log.e("Error writing new job", e.toString());
            }
        }
        return 0;
    }

    public SyncModel ReadTableSyncObject(final String type) {
        // Reads the type and version of the last row with that type; null when it is absent or the
        // query fails. The type is bound, so any string is accepted.
        dbHelper = ProfileOpenHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        SyncModel sm = null;
        String[] columns = {
                "type",
                "version"
        };

        String selection = "type = ?";
        String[] selectionArgs = {type};

        try {
            cursor = db.query(
                    "syncobjects",  // The table to query
                    columns,            // The columns to return
                    selection,          // The columns for the WHERE clause
                    selectionArgs,      // The values for the WHERE clause
                    null,               // don't group the rows
                    null,               // don't filter by row groups
                    null                // The sort order
            );

            if (cursor.getCount() == 0) {
                return null;
            } else {
                cursor.moveToLast();
                sm = new SyncModel();
                sm.Type = cursor.getString(0);
                // Only type and version are read; the model's other fields keep their defaults.
                sm.Version = cursor.getInt(1);
            }
        } catch (SQLException ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return sm;
    }
}
