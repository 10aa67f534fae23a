/*
 * Defines, creates, seeds and upgrades the SQLite database file profile.db. The table and column
 * names are public constants, and private create-table strings are built from them. Callers get
 * one shared helper from getInstance, which passes in the application context; the constructor
 * opens the database at once, so SQLiteOpenHelper runs onCreate or onUpgrade during construction.
 * onCreate builds every table and then seeds categories, subcategories, a default user subcategory
 * order and agencies, with the agencies read from the asset agencias.txt. Opening a stored version
 * below 50 drops the known tables and rebuilds them, which discards their rows.
 */
package app.lorvivex.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Manage the database, create tables if they do not exist.
 */
public class ProfileOpenHelper extends SQLiteOpenHelper {

    /**
     * Created lazily by getInstance and then reused. The constructor is public, so other instances
     * can still be made directly.
     */
    private static ProfileOpenHelper sInstance;
    /**
     * Read by InitAgency to open assets while onCreate runs. Through getInstance this holds the
     * application context.
     */
    private final Context mContext;
    /**
     * Static, so it is shared by every instance. updateDataBase reads it and clears it.
     */
    private static boolean mNeedUpdate = false;
    /**
     * Static and read only by updateDataBase. The onUpgrade parameter of the same name shadows it,
     * so the upgrade code reads the parameter and never this field.
     */
    private static int oldVersion = 0;
    /**
     * Set by every constructor call to the app's data directory plus "/databases/", the folder
     * where a default Context keeps its databases. Being static, it holds the value from the last
     * helper built.
     */
    private static String DB_PATH = "";
    /**
     * Given to super. When the version stored on disk is lower, onUpgrade runs. For example,
     * stored 49 rebuilds everything, while stored 50 changes nothing but still moves the stored
     * version to 51. A stored version above 51 goes to the default onDowngrade, which throws.
     */
    private static final int DATABASE_VERSION = 51;

    /**
     * Synchronized on the class, so two threads cannot both build an instance. Only the first
     * caller's context is used, and later context arguments are ignored. Taking the application
     * context keeps the shared instance from holding on to an Activity.
     */
    public static synchronized ProfileOpenHelper getInstance(Context context) {
        if (sInstance == null)
            sInstance = new ProfileOpenHelper(context.getApplicationContext());
        return sInstance;
    }

    public ProfileOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        mContext = context;
        // Opens or creates the file here, in the constructor. On first use this runs onCreate, and
        // after a version bump it runs onUpgrade, so schema or seeding errors come out of the
        // constructor itself.
        this.getReadableDatabase();
    }

    /**
     * Uses the context passed in, not the mContext field. Deletes the profile.db file and
     * returns false if there was nothing to delete.
     */
    public boolean DeleteDataBase(Context context) {
        // Context.deleteDatabase also removes the database's journal files. The singleton in
        // sInstance is left unchanged.
        return context.deleteDatabase(ProfileOpenHelper.DATABASE_NAME);
    }

    /**
     * Clears mNeedUpdate only when it is true and oldVersion is below 51. It touches no tables and
     * never throws the declared IOException. With the static defaults (false and 0), the test is
     * false.
     */
    public void updateDataBase() throws IOException {
        if (mNeedUpdate && oldVersion < DATABASE_VERSION) {
            mNeedUpdate = false;
        }
    }

    /**
     * SQLiteOpenHelper calls this once, inside a transaction, when the database has no stored
     * version. Any exception here rolls back every table and seed row together.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // No foreign keys are declared, so the order of these statements does not matter. What
        // matters is that all of them run before the seeding below.
        db.execSQL(TABLE_CREATE_USERINFO);
        db.execSQL(TABLE_CREATE_PROFILE);
        db.execSQL(TABLE_CREATE_CATEGORY);
        db.execSQL(TABLE_CREATE_SUBCATEGORY);
        db.execSQL(TABLE_CREATE_SUBCATEGORYUSER);
        db.execSQL(TABLE_CREATE_NEWS);
        db.execSQL(TABLE_CREATE_NEWSFAVLIKED);
        db.execSQL(TABLE_CREATE_PICSENTITY);
        db.execSQL(TABLE_CREATE_AGENCY);
        db.execSQL(TABLE_CREATE_AGENCYPIC);
        db.execSQL(TABLE_CREATE_PUBLICITY);
        db.execSQL(TABLE_CREATE_PUBLICITYCATEGORY);
        db.execSQL(TABLE_CREATE_PUBLICITYPICS);
        db.execSQL(TABLE_CREATE_PUBLICITYSTAD);
        db.execSQL(TABLE_CREATE_HELPREQ);
        db.execSQL(TABLE_CREATE_NOTIFICATIONS);
        db.execSQL(TABLE_CREATE_SYNCOBJECTS);
        db.execSQL(TABLE_CREATE_DATENEWS);

        // Seeding must come after table creation. The Init methods insert fixed _id values, so
        // subcategory.category_id and subcategoryuser._id match the ids inserted here. db.insert
        // returns -1 instead of throwing on a constraint failure, so a rejected seed row is
        // skipped without any error.
        InitCategory(db);
        InitSubCategory(db);
        InitSubCategoryUser(db);
        // The only seed step that reads outside data. It depends on mContext having been set in
        // the constructor.
        InitAgency(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The parameter is the stored version. Any value from 1 to 49 drops and recreates every
        // table, and all user data is lost. Versions 50 and above run no statements.
        if (oldVersion < 50) {
            // These four names exist only in older schemas, so they are written as literals rather
            // than as public constants.
            String TABLE_OLD_GRALDATA = "graldata";
            String TABLE_OLD_CATEGORY = "category";
            String TABLE_OLD_CATEGORYUSER = "categoryuser";
            String TABLE_OLD_NEWSFAV = "newsfav";
            // "if exists" lets each drop succeed whatever subset of tables the older schema
            // happens to have.
            db.execSQL("drop table if exists " + TABLE_OLD_GRALDATA);
            db.execSQL("drop table if exists " + TABLE_USERINFO);
            // "category" is also the value of TABLE_CATEGORY, so this line drops the current
            // category table too.
            db.execSQL("drop table if exists " + TABLE_OLD_CATEGORY);
            db.execSQL("drop table if exists " + TABLE_OLD_CATEGORYUSER);
            db.execSQL("drop table if exists " + TABLE_PROFILE);
            db.execSQL("drop table if exists " + TABLE_NEWS);
            db.execSQL("drop table if exists " + TABLE_OLD_NEWSFAV);
            db.execSQL("drop table if exists " + TABLE_PUBLICITY);
            db.execSQL("drop table if exists " + TABLE_PUBLICITYCATEGORY);
            db.execSQL("drop table if exists " + TABLE_AGENCY);
            db.execSQL("drop table if exists " + TABLE_DATENEWS);
            db.execSQL("drop table if exists " + TABLE_SUBCATEGORY);
            db.execSQL("drop table if exists " + TABLE_SUBCATEGORYUSER);
            db.execSQL("drop table if exists " + TABLE_NEWSFAVLIKED);
            db.execSQL("drop table if exists " + TABLE_PICSENTITY);
            db.execSQL("drop table if exists " + TABLE_AGENCYPIC);
            db.execSQL("drop table if exists " + TABLE_PUBLICITYPICS);
            db.execSQL("drop table if exists " + TABLE_PUBLICITYSTAD);
            db.execSQL("drop table if exists " + TABLE_HELPREQ);
            db.execSQL("drop table if exists " + TABLE_NOTIFICATIONS);
            db.execSQL("drop table if exists " + TABLE_SYNCOBJECTS);
            // onCreate uses plain "create table" with no "if not exists", so every table it
            // creates is dropped above first.
            onCreate(db);
        }
    }

    // DATE
    public static final String TABLE_DATENEWS = "datenews";

    // COMMON
    public static final String COLUMN_ID = "_id";
    /**
     * Shared across tables. name is not null in category, subcategory, agency and publicity.
     */
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ISACTIVE = "isactive";
    /**
     * Declared integer in category, subcategory, agency and syncobjects, but text not null in
     * userinfo.
     */
    public static final String COLUMN_VERSION = "version";

    // SYNTABLE
    public static final String TABLE_SYNCOBJECTS = "syncobjects";
    /**
     * Declared integer in syncobjects but text in newsfavliked and publicitystad.
     */
    public static final String COLUMN_TYPE = "type";

    // USERINFO
    public static final String TABLE_USERINFO = "userinfo";

    public static final String COLUMN_ACTIVE = "active";
    public static final String COLUMN_NICK = "nick";
    public static final String COLUMN_EMAILNAUTA = "emailnauta";
    public static final String COLUMN_PASSWORD = "password";
    /**
     * The constant name and the stored column name differ; the column in userinfo is passint.
     */
    public static final String COLUMN_PASSNAUTA = "passint";
    public static final String COLUMN_PIC = "pic";
    public static final String COLUMN_MODEL = "model";
    public static final String COLUMN_SO = "so";
    public static final String COLUMN_NEWS_CACHE_SIZE = "news_cache_size";
    public static final String COLUMN_ISSUBSCRIBE = "issubscribe";
    public static final String COLUMN_LAST_SERVER_MESSAGE = "last_server_message";
    public static final String COLUMN_LAST_PUBLICITY = "last_publicity";
    public static final String COLUMN_RMOD = "rmod";

    // CATEGORY
    public static final String TABLE_CATEGORY = "category";

    /**
     * InitCategory pairs NAME_ID_1 through NAME_ID_6 with _id 1 to 6.
     */
    public static final String NAME_ID_1 = "Actualidad";
    public static final String NAME_ID_2 = "Deportes";
    public static final String NAME_ID_3 = "Tecnociencia";
    public static final String NAME_ID_4 = "Entretenimiento";
    public static final String NAME_ID_5 = "Culturales (Arte)";
    public static final String NAME_ID_6 = "Bienestar";
    public static final String NAME_ID_7 = "Recomendaciones";

    // SUBCATEGORY
    public static final String TABLE_SUBCATEGORY = "subcategory";

    /**
     * InitSubCategory inserts SNAME_ID_n with _id n, for n from 1 to 19.
     */
    public static final String SNAME_ID_1 = "Nacional";
    public static final String SNAME_ID_2 = "Internacional";
    public static final String SNAME_ID_3 = "Tiempo";
    public static final String SNAME_ID_4 = "Horóscopo";
    public static final String SNAME_ID_5 = "Ciencia";
    public static final String SNAME_ID_6 = "Tecnología";
    public static final String SNAME_ID_7 = "Futbol";
    public static final String SNAME_ID_8 = "Beisbol";
    public static final String SNAME_ID_9 = "Baloncesto";
    public static final String SNAME_ID_10 = "Más deportes";
    public static final String SNAME_ID_11 = "Humor";
    public static final String SNAME_ID_12 = "Videojuegos";
    public static final String SNAME_ID_13 = "Películas y Series";
    public static final String SNAME_ID_14 = "Música";
    public static final String SNAME_ID_15 = "Danza";
    public static final String SNAME_ID_16 = "Literatura";
    public static final String SNAME_ID_17 = "Artes Plásticas";
    public static final String SNAME_ID_18 = "Salud";
    public static final String SNAME_ID_19 = "Belleza";

    /**
     * Column in subcategory, datenews and publicitycat, all declared integer not null.
     */
    public static final String COLUMN_CATEGORY_ID = "category_id";

    /**
     * Used only by news, where it is integer not null.
     */
    public static final String COLUMN_SUBCATEGORY_ID = "subcategory_id";

    // CATEGORY USER
    public static final String TABLE_SUBCATEGORYUSER = "subcategoryuser";

    // ORDER
    public static final String COLUMN_ORDER = "orden";

    // PROFILE
    public static final String TABLE_PROFILE = "config";

    /**
     * These columns belong to the table named config (TABLE_PROFILE). There, every column except
     * created and modified is integer not null.
     */
    public static final String COLUMN_CONN_MODE = "conn_mode";
    public static final String COLUMN_NEWS_MODE = "news_mode";
    public static final String COLUMN_NEWS_HEADER_PIC_MODE = "news_header_pic_mode";
    public static final String COLUMN_NEWS_DETAIL_PIC_MODE = "news_detail_pic_mode";
    public static final String COLUMN_NEW_COUNT = "new_count";
    public static final String COLUMN_MEDIA_QLT = "media_qlt";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_MODIFIED = "modified";
    public static final String COLUMN_MOBUSER_ID = "mobuser_id";

    // NEWS
    public static final String TABLE_NEWS = "news";

    /**
     * A news row has its own autoincrement _id plus newsid. newsid has no unique constraint, so
     * the same newsid can appear in several rows.
     */
    public static final String COLUMN_NEWSID = "newsid";
    public static final String COLUMN_HEADER = "header";
    public static final String COLUMN_DETAIL = "detail";
    public static final String COLUMN_BRIEF = "brief";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_EDITOR = "editor";
    public static final String COLUMN_DATE = "date";
    /**
     * SQLite gives the declared type "long" NUMERIC affinity, so whole numbers written here are
     * stored as integers.
     */
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_AGENCY_ID = "agency_id";
    /**
     * Declared integer not null in news, so every news insert must supply it.
     */
    public static final String COLUMN_PICSQTY = "picsQty";
    public static final String COLUMN_MEDIAS = "medias";
    /**
     * A blob in news and in publicitypics. news holds only pic1, while picsentity holds pic2 to
     * pic6 under a newsid.
     */
    public static final String COLUMN_PIC1 = "pic1";
    public static final String COLUMN_BACKUP = "backup";
    public static final String COLUMN_ISDELETE = "isdelete";

    // NEWSFAVLIKED
    public static final String TABLE_NEWSFAVLIKED = "newsfavliked";

    /**
     * Integer column in newsfavliked and in publicitystad.
     */
    public static final String COLUMN_COUNT = "count";

    // PICSENTITY
    public static final String TABLE_PICSENTITY = "picsentity";

    /**
     * Used by picsentity, and pic2 also by publicitypics.
     */
    public static final String COLUMN_PIC2 = "pic2";
    public static final String COLUMN_PIC3 = "pic3";
    public static final String COLUMN_PIC4 = "pic4";
    public static final String COLUMN_PIC5 = "pic5";
    public static final String COLUMN_PIC6 = "pic6";

    // AGENCY
    public static final String TABLE_AGENCY = "agency";

    /**
     * Text column of agency, filled from the third comma-separated field of each agencias.txt
     * line.
     */
    public static final String COLUMN_LOGO = "logo";

    // AGENCY PIC
    public static final String TABLE_AGENCYPIC = "agencypic";

    // PUBLICITY
    public static final String TABLE_PUBLICITY = "publicity";

    /**
     * Not null in publicity, together with name, so a publicity insert without either returns -1.
     */
    public static final String COLUMN_ABSTRAC = "abstrac";
    public static final String COLUMN_BUSINESS_PHONE = "business_phone";
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_SCHEDULE = "schedule";
    public static final String COLUMN_EXPIRATION = "expiration";
    public static final String COLUMN_URL = "url";
    /**
     * Only helpreq declares this column; the publicity table does not include it.
     */
    public static final String COLUMN_PRIORITY = "priority";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_LASTSHOW = "lastshow";

    // PUBLICITY CATEGORY
    public static final String TABLE_PUBLICITYCATEGORY = "publicitycat";

    /**
     * Column in publicitycat, publicitypics and publicitystad. No foreign key is declared, so
     * SQLite does not tie it to publicity._id.
     */
    public static final String COLUMN_PUBLICITY_ID = "publicity_id";

    // PUBLICITY PICS
    public static final String TABLE_PUBLICITYPICS = "publicitypics";

    // PUBLICITY STAD
    public static final String TABLE_PUBLICITYSTAD = "publicitystad";

    public static final String TABLE_HELPREQ = "helpreq";

    public static final String COLUMN_BODY = "body";
    /**
     * Both are plain integer columns of helpreq.
     */
    public static final String COLUMN_ISASK = "isask";
    public static final String COLUMN_ISSENT = "issent";

    public static final String TABLE_NOTIFICATIONS = "notifications";

    /**
     * Only a name here. onCreate and onUpgrade neither create nor drop a table by this name.
     */
    public static final String TABLE_STATSNEWSPUB = "statsnewspub";

    /**
     * Passed to super and to deleteDatabase. The file sits in the folder stored in DB_PATH.
     */
    public static final String DATABASE_NAME = "profile.db";

    /**
     * No primary key, so duplicate version and type pairs are accepted and rows are told apart
     * only by rowid.
     */
    private static final String TABLE_CREATE_SYNCOBJECTS = "create table " + TABLE_SYNCOBJECTS + "("
            + COLUMN_VERSION + "  integer," + COLUMN_TYPE + "  integer )";

    /**
     * nick, password, version, model and so are not null, so an insert missing any of them fails
     * and returns -1. pic is stored as a blob.
     */
    private static final String TABLE_CREATE_USERINFO = "create table " + TABLE_USERINFO + "("
            + COLUMN_ID + " integer primary key, " + COLUMN_ACTIVE + " integer," + COLUMN_RMOD + " text," + COLUMN_NICK
            + " text not null," + COLUMN_EMAILNAUTA + " text ," + COLUMN_PASSWORD
            + " text not null," + COLUMN_PASSNAUTA + " text ,"+ COLUMN_PIC
            + " blob," + COLUMN_NEWS_CACHE_SIZE + " text," + COLUMN_ISSUBSCRIBE + " text," + COLUMN_LAST_SERVER_MESSAGE + " text," + COLUMN_LAST_PUBLICITY + " text,"+COLUMN_VERSION + " text not null,"
            + COLUMN_MODEL + " text not null," + COLUMN_SO + " text not null)";

    /**
     * Seven integer columns are not null and none has a default. A config insert must supply
     * conn_mode, the two pic modes, news_mode, new_count, media_qlt and mobuser_id.
     */
    private static final String TABLE_CREATE_PROFILE = "create table " + TABLE_PROFILE + "("
            + COLUMN_ID + " integer primary key, " + COLUMN_CONN_MODE + " integer not null," + COLUMN_NEWS_MODE
            + " integer not null," + COLUMN_NEWS_HEADER_PIC_MODE + " integer not null," + COLUMN_NEWS_DETAIL_PIC_MODE
            + " integer not null," + COLUMN_NEW_COUNT + " integer not null," + COLUMN_MEDIA_QLT + " integer not null,"
            + COLUMN_CREATED
            + " text," + COLUMN_MODIFIED
            + " text," + COLUMN_MOBUSER_ID
            + " integer not null)";

    /**
     * "integer primary key" makes _id the rowid. The fixed ids from InitCategory become rowids,
     * and inserting the same id twice fails.
     */
    private static final String TABLE_CREATE_CATEGORY = "create table " + TABLE_CATEGORY + "("
            + COLUMN_ID + " integer primary key, " + COLUMN_NAME + " text not null," + COLUMN_ISACTIVE + " integer,"
            + COLUMN_VERSION + " integer)";

    /**
     * category_id is not null. The javadoc on InitSubCategory gives the seeded mapping.
     */
    private static final String TABLE_CREATE_SUBCATEGORY = "create table " + TABLE_SUBCATEGORY + "("
            + COLUMN_ID + " integer primary key, " + COLUMN_CATEGORY_ID + " integer not null,"
            + COLUMN_NAME + " text not null," + COLUMN_ISACTIVE + " integer,"
            + COLUMN_VERSION + " integer)";

    /**
     * _id holds a subcategory _id, so each subcategory can appear at most once. orden holds the
     * position that InitSubCategoryUser assigns.
     */
    private static final String TABLE_CREATE_SUBCATEGORYUSER = "create table " + TABLE_SUBCATEGORYUSER + "("
            + COLUMN_ID + " integer primary key, " + COLUMN_ORDER + " integer)";

    /**
     * With autoincrement, _id values are never reused, even after rows are deleted. SQLite tracks
     * the highest value in sqlite_sequence.
     */
    private static final String TABLE_CREATE_NEWS = "create table " + TABLE_NEWS + "("
            + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_NEWSID + " integer not null,"
            + COLUMN_STATUS + " integer not null," + COLUMN_HEADER
            + " text," + COLUMN_DETAIL
            + " text," + COLUMN_BRIEF
            + " text," + COLUMN_EDITOR
            + " text," + COLUMN_DATE
            + " text," + COLUMN_TIMESTAMP
            + " long," + COLUMN_PICSQTY
            + " integer not null," + COLUMN_MEDIAS
            + " text," + COLUMN_PIC1
            + " blob," + COLUMN_BACKUP
            + " text," + COLUMN_ISDELETE
            + " text," + COLUMN_SUBCATEGORY_ID
            + " integer not null," + COLUMN_AGENCY_ID
            + " integer not null)";

    /**
     * Keyed by its own autoincrement _id. newsid is not unique here either.
     */
    private static final String TABLE_CREATE_NEWSFAVLIKED = "create table " + TABLE_NEWSFAVLIKED + "("
            + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_NEWSID
            + " integer not null," + COLUMN_DATE
            + " text," + COLUMN_TYPE
            + " text," + COLUMN_BACKUP
            + " text," + COLUMN_COUNT
            + " integer)";

    /**
     * No key, so nothing stops several date rows for one category_id.
     */
    private static final String TABLE_CREATE_DATENEWS = "create table " + TABLE_DATENEWS + "("
            + COLUMN_CATEGORY_ID + " integer not null,"
            + COLUMN_DATE
            + " text)";

    /**
     * newsid is not null but not unique. Each row carries up to five picture blobs.
     */
    private static final String TABLE_CREATE_PICSENTITY = "create table " + TABLE_PICSENTITY + "("
            + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_NEWSID
            + " integer not null,"
            + COLUMN_PIC2 + " blob," + COLUMN_PIC3
            + " blob," + COLUMN_PIC4
            + " blob," + COLUMN_PIC5
            + " blob," + COLUMN_PIC6
            + " blob)";

    /**
     * _id is the rowid and comes from the first field of each agencias.txt line.
     */
    private static final String TABLE_CREATE_AGENCY = "create table " + TABLE_AGENCY + "("
            + COLUMN_ID + " integer primary key, " + COLUMN_NAME + " text not null," + COLUMN_ISACTIVE + " integer,"
            + COLUMN_VERSION + " integer," + COLUMN_LOGO + " text)";

    private static final String TABLE_CREATE_AGENCYPIC = "create table " + TABLE_AGENCYPIC + "("
            + COLUMN_ID + " integer primary key, " + COLUMN_PIC + " bloc)";


    /**
     * name and abstrac are required, and every other column may be null.
     */
    private static final String TABLE_CREATE_PUBLICITY = "create table " + TABLE_PUBLICITY + "("
            + COLUMN_ID + " integer primary key, " + COLUMN_NAME
            + " text not null," + COLUMN_ABSTRAC + " text not null,"
            + COLUMN_BUSINESS_PHONE + " text,"
            + COLUMN_ADDRESS + " text,"
            + COLUMN_DESCRIPTION + " text,"
            + COLUMN_SCHEDULE + " text,"
            + COLUMN_EXPIRATION + " text,"
            + COLUMN_URL + " text,"
            + COLUMN_MEDIAS + " text,"
            + COLUMN_POSITION + " integer,"
            + COLUMN_LASTSHOW + " text)";

    /**
     * A plain list of publicity and category pairs with no key, so duplicate pairs are accepted.
     */
    private static final String TABLE_CREATE_PUBLICITYCATEGORY = "create table " + TABLE_PUBLICITYCATEGORY + "("
            + COLUMN_PUBLICITY_ID + " integer not null,"
            + COLUMN_CATEGORY_ID + "  integer not null )";

    private static final String TABLE_CREATE_PUBLICITYPICS = "create table " + TABLE_PUBLICITYPICS + "("
            + COLUMN_PUBLICITY_ID + " integer not null,"
            + COLUMN_PIC1 + "  blob,"
            + COLUMN_PIC2 + "  blob )";

    /**
     * Its autoincrement _id is the only key. publicity_id, date and type can repeat across rows.
     */
    private static final String TABLE_CREATE_PUBLICITYSTAD = "create table " + TABLE_PUBLICITYSTAD + "("
            + COLUMN_ID + " integer primary key autoincrement, "+ COLUMN_PUBLICITY_ID
            + " integer not null,"
            + COLUMN_DATE + " text,"
            + COLUMN_TYPE + " text,"
            + COLUMN_COUNT + " integer)";

    /**
     * _id is the rowid. body, isask, issent and priority are all nullable.
     */
    private static final String TABLE_CREATE_HELPREQ = "create table " + TABLE_HELPREQ + "("
            + COLUMN_ID + " integer primary key, " + COLUMN_BODY + "  text,"
            + COLUMN_ISASK + "  integer,"
            + COLUMN_ISSENT + "  integer,"
            + COLUMN_PRIORITY + "  integer" + " )";


    /**
     * Holds only a date and a detail text per _id.
     */
    private static final String TABLE_CREATE_NOTIFICATIONS = "create table " + TABLE_NOTIFICATIONS + "("
            + COLUMN_ID + " integer primary key, "
            + COLUMN_DATE + "  text,"
            + COLUMN_DETAIL + "  text" + " )";

    /**
     * Inserts categories 1 to 6, each active with version 0.
     */
    private void InitCategory(SQLiteDatabase db){
        ContentValues cv = new ContentValues();

        cv.put(COLUMN_ID, 1);
        cv.put(COLUMN_NAME, NAME_ID_1);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 0);

        // The return value is ignored, so a duplicate _id leaves this row out without any error.
        db.insert(TABLE_CATEGORY, null, cv);

        ContentValues cv1 = new ContentValues();

        cv1.put(COLUMN_ID, 2);
        cv1.put(COLUMN_NAME, NAME_ID_2);
        cv1.put(COLUMN_ISACTIVE, 1);
        cv1.put(COLUMN_VERSION, 0);

        db.insert(TABLE_CATEGORY, null, cv1);

        ContentValues cv2 = new ContentValues();

        cv2.put(COLUMN_ID, 3);
        cv2.put(COLUMN_NAME, NAME_ID_3);
        cv2.put(COLUMN_ISACTIVE, 1);
        cv2.put(COLUMN_VERSION, 0);

        db.insert(TABLE_CATEGORY, null, cv2);

        // cv is reused for ids 4 to 6. Each row puts all four keys again, so no value from an
        // earlier row carries over.
        cv.put(COLUMN_ID, 4);
        cv.put(COLUMN_NAME, NAME_ID_4);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 0);

        db.insert(TABLE_CATEGORY, null, cv);

        cv.put(COLUMN_ID, 5);
        cv.put(COLUMN_NAME, NAME_ID_5);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 0);

        db.insert(TABLE_CATEGORY, null, cv);

        cv.put(COLUMN_ID, 6);
        cv.put(COLUMN_NAME, NAME_ID_6);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 0);

        db.insert(TABLE_CATEGORY, null, cv);


    }

    /**
     * Seeds 19 subcategories with version 1. The category mapping is: 1 to 4 go to category 1, 5
     * and 6 to 3, 7 to 10 to 2, 11 to 13 to 4, 14 to 17 to 5, and 18 and 19 to 6.
     */
    private void InitSubCategory(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();

        cv.put(COLUMN_ID, 1);
        cv.put(COLUMN_NAME, SNAME_ID_1);
        cv.put(COLUMN_CATEGORY_ID, 1);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 1);

        db.insert(TABLE_SUBCATEGORY, null, cv);

        cv = new ContentValues();

        cv.put(COLUMN_ID, 2);
        cv.put(COLUMN_NAME, SNAME_ID_2);
        cv.put(COLUMN_CATEGORY_ID, 1);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 1);

        db.insert(TABLE_SUBCATEGORY, null, cv);

        cv = new ContentValues();

        cv.put(COLUMN_ID, 3);
        cv.put(COLUMN_NAME, SNAME_ID_3);
        cv.put(COLUMN_CATEGORY_ID, 1);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 1);

        db.insert(TABLE_SUBCATEGORY, null, cv);

        // From here on, cv is reused without a reset. Every row puts all five keys, which
        // overwrites the whole previous row.
        cv.put(COLUMN_ID, 4);
        cv.put(COLUMN_NAME, SNAME_ID_4);
        cv.put(COLUMN_CATEGORY_ID, 1);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 1);

        db.insert(TABLE_SUBCATEGORY, null, cv);

        cv.put(COLUMN_ID, 5);
        cv.put(COLUMN_NAME, SNAME_ID_5);
        cv.put(COLUMN_CATEGORY_ID, 3);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 1);

        db.insert(TABLE_SUBCATEGORY, null, cv);

        cv.put(COLUMN_ID, 6);
        cv.put(COLUMN_NAME, SNAME_ID_6);
        cv.put(COLUMN_CATEGORY_ID, 3);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 1);

        db.insert(TABLE_SUBCATEGORY, null, cv);

        cv.put(COLUMN_ID, 7);
        cv.put(COLUMN_NAME, SNAME_ID_7);
        cv.put(COLUMN_CATEGORY_ID, 2);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 1);

        db.insert(TABLE_SUBCATEGORY, null, cv);

        cv.put(COLUMN_ID, 8);
        cv.put(COLUMN_NAME, SNAME_ID_8);
        cv.put(COLUMN_CATEGORY_ID, 2);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 1);

        db.insert(TABLE_SUBCATEGORY, null, cv);

        cv.put(COLUMN_ID, 9);
        cv.put(COLUMN_NAME, SNAME_ID_9);
        cv.put(COLUMN_CATEGORY_ID, 2);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 1);

        db.insert(TABLE_SUBCATEGORY, null, cv);

        cv.put(COLUMN_ID, 10);
        cv.put(COLUMN_NAME, SNAME_ID_10);
        cv.put(COLUMN_CATEGORY_ID, 2);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 1);

        db.insert(TABLE_SUBCATEGORY, null, cv);

        cv.put(COLUMN_ID, 11);
        cv.put(COLUMN_NAME, SNAME_ID_11);
        cv.put(COLUMN_CATEGORY_ID, 4);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 1);

        db.insert(TABLE_SUBCATEGORY, null, cv);

        cv.put(COLUMN_ID, 12);
        cv.put(COLUMN_NAME, SNAME_ID_12);
        cv.put(COLUMN_CATEGORY_ID, 4);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 1);

        db.insert(TABLE_SUBCATEGORY, null, cv);

        cv.put(COLUMN_ID, 13);
        cv.put(COLUMN_NAME, SNAME_ID_13);
        cv.put(COLUMN_CATEGORY_ID, 4);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 1);

        db.insert(TABLE_SUBCATEGORY, null, cv);

        cv.put(COLUMN_ID, 14);
        cv.put(COLUMN_NAME, SNAME_ID_14);
        cv.put(COLUMN_CATEGORY_ID, 5);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 1);

        db.insert(TABLE_SUBCATEGORY, null, cv);

        cv.put(COLUMN_ID, 15);
        cv.put(COLUMN_NAME, SNAME_ID_15);
        cv.put(COLUMN_CATEGORY_ID, 5);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 1);

        db.insert(TABLE_SUBCATEGORY, null, cv);

        cv.put(COLUMN_ID, 16);
        cv.put(COLUMN_NAME, SNAME_ID_16);
        cv.put(COLUMN_CATEGORY_ID, 5);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 1);

        db.insert(TABLE_SUBCATEGORY, null, cv);

        cv.put(COLUMN_ID, 17);
        cv.put(COLUMN_NAME, SNAME_ID_17);
        cv.put(COLUMN_CATEGORY_ID, 5);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 1);

        db.insert(TABLE_SUBCATEGORY, null, cv);

        cv.put(COLUMN_ID, 18);
        cv.put(COLUMN_NAME, SNAME_ID_18);
        cv.put(COLUMN_CATEGORY_ID, 6);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 1);

        db.insert(TABLE_SUBCATEGORY, null, cv);

        cv.put(COLUMN_ID, 19);
        cv.put(COLUMN_NAME, SNAME_ID_19);
        cv.put(COLUMN_CATEGORY_ID, 6);
        cv.put(COLUMN_ISACTIVE, 1);
        cv.put(COLUMN_VERSION, 1);

        db.insert(TABLE_SUBCATEGORY, null, cv);
    }

    /**
     * Seeds eight subcategory ids in order positions 1 to 8: 1, 2, 6, 8, 7, 11, 14 and 18. Each
     * step overwrites both keys in cv. For example, subcategory 8 gets position 4, ahead of
     * subcategory 7 at position 5.
     */
    private void InitSubCategoryUser(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();

        cv.put(COLUMN_ID, 1);
        cv.put(COLUMN_ORDER, 1);

        db.insert(TABLE_SUBCATEGORYUSER, null, cv);

        cv.put(COLUMN_ID, 2);
        cv.put(COLUMN_ORDER, 2);

        db.insert(TABLE_SUBCATEGORYUSER, null, cv);

        cv.put(COLUMN_ID, 6);
        cv.put(COLUMN_ORDER, 3);

        db.insert(TABLE_SUBCATEGORYUSER, null, cv);

        cv.put(COLUMN_ID, 8);
        cv.put(COLUMN_ORDER, 4);

        db.insert(TABLE_SUBCATEGORYUSER, null, cv);

        cv.put(COLUMN_ID, 7);
        cv.put(COLUMN_ORDER, 5);

        db.insert(TABLE_SUBCATEGORYUSER, null, cv);

        cv.put(COLUMN_ID, 11);
        cv.put(COLUMN_ORDER, 6);

        db.insert(TABLE_SUBCATEGORYUSER, null, cv);

        cv.put(COLUMN_ID, 14);
        cv.put(COLUMN_ORDER, 7);

        db.insert(TABLE_SUBCATEGORYUSER, null, cv);

        cv.put(COLUMN_ID, 18);
        cv.put(COLUMN_ORDER, 8);

        db.insert(TABLE_SUBCATEGORYUSER, null, cv);
    }

    /**
     * Reads agencias.txt line by line. Each line gives an id, a name and a logo; for example,
     * "3,Name,logo.png" becomes _id 3, with isactive 1 and version 1.
     */
    private void InitAgency(SQLiteDatabase db){
        String line;

        String delims = ",";
        // try-with-resources closes the reader and the asset stream on every exit, including after
        // the break below.
        try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(mContext.getAssets().open("agencias.txt")))) {

            while ((line = reader.readLine()) != null) {
                // Splitting on each comma means a field that contains a comma shifts the fields
                // after it. Tokens after the third are ignored.
                String[] tokens = line.split(delims);
                // Reading stops at the first line with fewer than three fields, such as a blank
                // line, which splits into one token. No lines after it are read.
                if(tokens.length<3)
                    break;
                ContentValues cv = new ContentValues();
                // Integer.valueOf throws NumberFormatException on a non-numeric or space-padded
                // id. That exception is not caught by the IOException handler, so it leaves
                // onCreate and rolls back the whole creation.
                cv.put(COLUMN_ID, Integer.valueOf(tokens[0]));
                cv.put(COLUMN_NAME, tokens[1]);
                cv.put(COLUMN_LOGO, tokens[2]);
                cv.put(COLUMN_ISACTIVE, 1);
                cv.put(COLUMN_VERSION, 1);

                db.insert(TABLE_AGENCY, null, cv);
            }
        } catch (IOException e) {
            // A missing or unreadable asset is only printed. onCreate still completes, with no
            // agency rows.
            e.printStackTrace();
        }
    }
}
