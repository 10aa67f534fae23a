/*
 * Shows one stored news item, read from RepoDB by the NewsId extra, with its header, HTML detail,
 * agency, date, editor, main picture and a strip of extra pictures. The favourite, to-read and
 * like toggles are restored from the fav table, and each click writes or deletes the matching row.
 * When the stored detail is empty, the activity asks the backend for it through ComService and
 * reloads the record on the local close broadcast. A random publicity for the subcategory is
 * shown, and its show, view and close events are recorded. The public picture methods store and
 * redraw downloaded pictures, and bDownEndPics blocks back navigation while a picture request is
 * pending.
 */
package app.lorvivex.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.lorvivex.R;
import app.lorvivex.dialog.ImageQttyDialog;
import app.lorvivex.dialog.LetterSizeDialog;
import app.lorvivex.dialog.PublicityDialog;
import app.lorvivex.model.Data;
import app.lorvivex.model.NewsFavLikedModel;
import app.lorvivex.model.NewsModel;
import app.lorvivex.model.PicsEntityModel;
import app.lorvivex.model.PubStadModel;
import app.lorvivex.model.PublicityModel;
import app.lorvivex.model.PublicityPicsModel;
import app.lorvivex.model.UserinfoModel;
import app.lorvivex.model.downParams;
import app.lorvivex.model.getnewsData;
import app.lorvivex.model.getnewsdetailsData;
import app.lorvivex.tables.RepoDB;
import app.lorvivex.tools.ComService;
import app.lorvivex.tools.DataGlobal;
import app.lorvivex.tools.OnSingleClickListener;
import app.lorvivex.tools.ProcessMessage;
import app.lorvivex.tools.UtilityFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class newsdetail extends AppCompatActivity {
    /**
     * The ordinal is the value stored under textsizeDet and passed to LetterSizeDialog. None has
     * ordinal 0 and makes ChangeTextSize leave both sizes as they are; the default eShort is
     * ordinal 1.
     */
    private enum TextSize {None,eShort,eMedium,eLarge}
    private TextSize textSize = TextSize.eShort;
    /**
     * These three flags mirror whether a fav row of type F, R or L exists for newsId. onCreate
     * sets them and each click handler flips one of them.
     */
    private boolean bFavSelect = false;
    private boolean bLeerSelect = false;
    private boolean bLikeSelect = false;
    /**
     * Holds the last count picked in ImageQttyDialog. It is offered again as the dialog's start
     * value, capped by totalPics.
     */
    private int iCantImagenes = 1;
    private TextView txtCurrentPosition;
    private TextView txtPhotosTotal;
    private ImageView imgPhoto;
    private TextView txtDescriptionGallery;
    private Dialog photoDialog;
    /**
     * Both the dialog and its view are built again by generatePhotoDetail on every thumbnail
     * click.
     */
    private View viewDialog;

    private ImageView imagePub;
    private TextView textHeaderPublic;
    private TextView textBriefPublic;
    private ConstraintLayout relativeDown;

    private Typeface mRobotoBold;
    private Typeface mRobotoMedium;
    private Typeface mRobotoRegular;
    private TextView textHeaderDet;
    private TextView text_subcatego;
    private HtmlTextView textDetail;
    private TextView textStatus;

    private RecyclerView horizontal_images;
    private HorizontalAdapter horizontalAdapter;
    /**
     * This is the list behind the thumbnail strip, and gallery swipes index into it.
     * fill_with_data_user returns null for it when the news has no PicsEntity row.
     */
    private List<Data> data;
    private byte[] picPub;
    private PublicityModel publicityModel;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    public static final String MYPREFS = "mySharedPreferences";

    private int newsId;
    private ProgressBar progressBar;
    private AppCompatImageView btn_menu;
    private AppCompatImageView imageFav;  //Seleccionado
    private AppCompatImageView imageLeer; //Seleccionado
    private AppCompatImageView imageLike; //Seleccionado
    private AppCompatImageView btn_detail_share;
    /**
     * Set in onCreate to a thread that writes a view row after 3 s, and interrupted by
     * processBack.
     */
    private Thread ViewTimer;

    /**
     * dx and dy hold the touch-down point in the gallery; ux and uy hold the release point.
     */
    private float dx, dy, ux, uy;
    /**
     * Distance in pixels; only the backward swipe branch checks it.
     */
    private final int MIN_DISTANCE = 100;
    /**
     * Index into data of the picture open in the gallery dialog.
     */
    private int currentPosition = 0;
    /**
     * Date-only format used for the dates in fav rows and publicity stats.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    private Date now = null;
    private RepoDB mRepoDB = null;
    private NewsModel newsModel = null;
    /**
     * Counts the pictures that PicsQty announces but that are not yet stored locally, with Pic1
     * and Pic2..Pic6 counted as stored when non-empty. Example: PicsQty 5 with Pic1, Pic2 and Pic3
     * stored gives 2.
     */
    private int totalPics = 0;
    /**
     * Month names indexed by month number minus one; only the first three letters are shown.
     */
    private String[] meses = {"Enero","Febrero","Marzo","Abril","Mayo","Junio","Julio","Agosto","Septiembre","Octubre","Noviembre","Diciembre"};
    private ImageView imgHeader = null;
    private Button btnCloseExtra;
    private ImageButton btnClose;
    /**
     * Includes hours and minutes because it stamps the publicity's LastShow.
     */
    private SimpleDateFormat formatterPub = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * True while an extra-picture request is pending; processBack will not finish while it is set.
     */
    private boolean bDownEndPics = false;
    /**
     * The swipe handler reads the touch points through these four getters.
     */
    private float getX1() { return dx;}
    private float getX2() { return ux;}
    private float getY1() { return dy;}
    private float getY2() { return uy;}
    ScrollView scrollView = null;
    /**
     * Action string of the local broadcast that broadcastReceiver listens for.
     */
    public static final String BROADCAST_NEWSDETAIL_CLOSE = "app.lorvivex.ui.NEWSDETAIL_CLOSE_BROADCAST";

    /**
     * Registered only when the stored detail was empty. On the close broadcast it reads the news
     * again from storage, where the fetched detail was saved, and shows its Detail.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BROADCAST_NEWSDETAIL_CLOSE)) {
                // Replacing newsModel also means the share handler and later picture counts use
                // the reloaded record.
                newsModel = mRepoDB.ReadRecordNews(newsId);
                textDetail.setHtml(newsModel.Detail);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProcessMessage.adjustFontScale( getResources().getConfiguration(),this );
        setContentView(R.layout.activity_newsdetail);

        ProcessMessage.ChangeColorStatusBar(this);
        ProcessMessage.transparentStatusAndNavigation(this);

        if( mRepoDB == null )
            mRepoDB = new RepoDB(this);

        mRobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");
        mRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Medium.ttf");
        mRobotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#3C22D6"), PorterDuff.Mode.SRC_IN);

        // The icon and the extra button share one listener, so both go through processBack.
        OnSingleClickListener back_detail = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                processBack();
            }
        };
        AppCompatImageView btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(back_detail);
        Button button1 = (Button)findViewById(R.id.btn_back_extra);
        button1.setOnClickListener(back_detail);

        OnSingleClickListener menu_detail = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                PopupMenu popup = new PopupMenu(newsdetail.this, btn_menu);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_main, popup.getMenu());
                // When nothing is left to download, the second item in menu order is disabled.
                if( totalPics == 0 ){
                    MenuItem item = popup.getMenu().getItem(1);
                    item.setEnabled(false);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int i = item.getItemId();
                        if (i == R.id.action_settings) {
                            new LetterSizeDialog(newsdetail.this, textSize.ordinal(), new LetterSizeDialog.OnConfirmListener() {
                                @Override
                                public void onConfirm(int iSelect) {
                                    // iSelect is taken as a TextSize ordinal and saved under
                                    // textsizeDet, which onCreate reads back.
                                    textSize = TextSize.values()[iSelect];
                                    ChangeTextSize();
                                    editor = settings.edit();
                                    editor.putInt("textsizeDet", iSelect);
                                    editor.apply();
                                }
                            }).show();
                            return true;
                        } else if (i == R.id.action_imagenes) {
                            // The start value is min(iCantImagenes, totalPics). Example: with
                            // iCantImagenes 1 and totalPics 3 the dialog opens at 1, with 3 as the
                            // maximum.
                            new ImageQttyDialog(newsdetail.this, Math.min(iCantImagenes, totalPics), totalPics, new ImageQttyDialog.OnConfirmListener() {
                                @Override
                                public void onConfirm(int cant) {
                                    iCantImagenes = cant;
                                    // PicsQty minus the missing count gives the pictures already
                                    // stored. Example: PicsQty 6 and totalPics 4 give 2, so the
                                    // request array is {NewsId, cant, 2}.
                                    int realPics = newsModel.PicsQty - totalPics;
                                    int[] arr = new int[]{newsModel.NewsId,cant,realPics};
                                    UserinfoModel mUserinfoModel = DataGlobal.getUserinfoModel();
                                    // With no global user info, the request is sent with user id
                                    // 0.
                                    int userId = (mUserinfoModel != null) ? mUserinfoModel.Id:0;
                                    getnewsData obj = new getnewsData(userId, arr, 0, 0, "0");
                                    // The flag is set before the request is sent, so a back press
                                    // while the download runs does not finish the activity until
                                    // updatePics or setDownEndPics clears it.
                                    bDownEndPics = true;
                                    ComService comService = new ComService(newsdetail.this,progressBar,mRepoDB);
                                    comService.SendBackend(ComService.TypeCommand.eGetNewsPic,obj,null);
                                }
                            }).show();
                            return true;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        };
        btn_menu = findViewById(R.id.btn_menu);
        btn_menu.setOnClickListener(menu_detail);
        button1 = (Button)findViewById(R.id.btn_menu_extra);
        button1.setOnClickListener(menu_detail);

        OnSingleClickListener OnFav = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Turning the toggle on stores an F row dated today. Turning it off deletes the F
                // row and also deletes the news record when no R row remains, so a stored news
                // item is kept while it is either favourite or to-read.
                bFavSelect = !bFavSelect;
                if (bFavSelect) {
                    now = new Date();
                    String date = formatter.format(now);
                    Drawable drawable = AppCompatResources.getDrawable(newsdetail.this, R.drawable.ic_icono_detailfavfill);
                    imageFav.setImageDrawable(drawable);
                    NewsFavLikedModel newsFav = new NewsFavLikedModel(newsId, date,"F");
                    mRepoDB.UpdateTableNewsFav(newsFav);
                } else {
                    Drawable drawable = AppCompatResources.getDrawable(newsdetail.this, R.drawable.ic_icono_detailfav);
                    imageFav.setImageDrawable(drawable);
                    mRepoDB.DeleteNewsFav(newsId,"F");
                    if(mRepoDB.ExistsNewsFav(newsId,"R",null) == 0)
                        mRepoDB.DeleteNews(newsId,true);
                }
            }
        };
        imageFav  = findViewById(R.id.imageFav);
        imageFav.setOnClickListener(OnFav);

        OnSingleClickListener OnLeer = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Mirrors the favourite toggle with type R, and deletes the news record only when
                // no F row remains.
                bLeerSelect = !bLeerSelect;
                if (bLeerSelect) {
                    now = new Date();
                    String date = formatter.format(now);
                    Drawable drawable = AppCompatResources.getDrawable(newsdetail.this, R.drawable.ic_icono_detaileerfill);
                    imageLeer.setImageDrawable(drawable);
                    NewsFavLikedModel newsFav = new NewsFavLikedModel(newsId, date,"R");
                    mRepoDB.UpdateTableNewsFav(newsFav);
                } else {
                    Drawable drawable = AppCompatResources.getDrawable(newsdetail.this, R.drawable.ic_icono_detaileer);
                    imageLeer.setImageDrawable(drawable);
                    mRepoDB.DeleteNewsFav(newsId,"R");
                    if(mRepoDB.ExistsNewsFav(newsId,"F",null) == 0)
                        mRepoDB.DeleteNews(newsId,true);
                }
            }
        };
        imageLeer  = findViewById(R.id.imageLeer);
        imageLeer.setOnClickListener(OnLeer);

        OnSingleClickListener OnLike = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Like rows (type L) never cause the news record to be deleted.
                bLikeSelect = !bLikeSelect;
                if (bLikeSelect) {
                    now = new Date();
                    String date = formatter.format(now);
                    Drawable drawable = AppCompatResources.getDrawable(newsdetail.this, R.drawable.ic_icono_detailikefill);
                    imageLike.setImageDrawable(drawable);
                    NewsFavLikedModel newsFav = new NewsFavLikedModel(newsId, date,"L");
                    mRepoDB.UpdateTableNewsFav(newsFav);
                } else {
                    Drawable drawable = AppCompatResources.getDrawable(newsdetail.this, R.drawable.ic_icono_detailike);
                    imageLike.setImageDrawable(drawable);
                    mRepoDB.DeleteNewsFav(newsId,"L");
                }
            }
        };
        imageLike  = findViewById(R.id.imageLike);
        imageLike.setOnClickListener(OnLike);

        btn_detail_share = findViewById(R.id.imageShare);
        OnSingleClickListener OnShare = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                Uri bmpUri = null;

                ProcessMessage.getTempFile(newsdetail.this, "share.jpeg");

                //-- Bitmap desde array de bytes.
                byte[] imageShare = newsModel.Pic1;
                if( imageShare != null && imageShare.length > 0 ){
                    Bitmap bmp = BitmapFactory.decodeByteArray(imageShare, 0, imageShare.length);
                    bmpUri = UtilityFile.getLocalBitmapUri(newsdetail.this, bmp);
                }

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Noticias de APP QBol\u00e1?!");
                String strMsg = fromHtml(newsModel.Header+"\n"+newsModel.Detail).toString();
                shareIntent.putExtra(Intent.EXTRA_TEXT, strMsg);

                if( imageShare != null && imageShare.length > 0 ){
                    shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("image/*");
                }
                startActivity(Intent.createChooser(shareIntent, "Compartir usando"));
            }
        };
        btn_detail_share.setOnClickListener(OnShare);

        // Bundle.getInt returns 0 for any of these keys that is missing.
        Bundle extras = getIntent().getExtras();
        newsId = extras.getInt("NewsId");
        int iCategory = extras.getInt("Category");
        int iDataType = extras.getInt("NewsType");

        newsModel = mRepoDB.ReadRecordNews(newsId);

        // When the record is gone, processBack finishes the activity, since bDownEndPics is still
        // false, and the return skips all later setup.
        if( newsModel == null ){
            processBack();
            return;
        }

        // Restores the three toggles from the stored rows, so later clicks flip from the real
        // state.
        NewsFavLikedModel newsFav = mRepoDB.ReadTableNewsFav(newsId,"F",null);
        if( newsFav != null) {
            Drawable drawable = AppCompatResources.getDrawable(newsdetail.this, R.drawable.ic_icono_detailfavfill);
            imageFav.setImageDrawable(drawable);
            bFavSelect = true;
        }
        newsFav = mRepoDB.ReadTableNewsFav(newsId,"R",null);
        if(newsFav != null) {
            Drawable drawable = AppCompatResources.getDrawable(newsdetail.this, R.drawable.ic_icono_detaileerfill);
            imageLeer.setImageDrawable(drawable);
            bLeerSelect = true;
        }
        newsFav = mRepoDB.ReadTableNewsFav(newsId,"L",null);
        if(newsFav != null) {
            Drawable drawable = AppCompatResources.getDrawable(newsdetail.this, R.drawable.ic_icono_detailikefill);
            imageLike.setImageDrawable(drawable);
            bLikeSelect = true;
        }

        textStatus  = findViewById(R.id.textStatus );
        textStatus.setTypeface(mRobotoBold);
        // NewsType 1 and 2 show fixed list labels; any other value shows the category name.
        switch( iDataType ) {
            case 1: textStatus.setText("Favoritos"); break;
            case 2: textStatus.setText("Por Leer"); break;
            default:textStatus.setText(DataGlobal.getCategoryName(iCategory)); break;
        }

        textHeaderDet = (TextView) findViewById(R.id.textHeaderDet);
        textHeaderDet.setTypeface(mRobotoMedium);
        textHeaderDet.setText(newsModel.Header);

        text_subcatego = (TextView) findViewById(R.id.text_subcatego);
        text_subcatego.setTypeface(mRobotoBold);
        text_subcatego.setText(DataGlobal.getSubCategoryName(newsModel.Subcategory_Id));

        textDetail = findViewById(R.id.textDetail);
        textDetail.setTypeface(mRobotoRegular);
        // The receiver is registered before the request is sent, so the close broadcast that
        // follows the saved detail cannot be missed.
        if( newsModel.Detail == null || newsModel.Detail.length() == 0 ) {
            textDetail.setHtml("");
            LocalBroadcastManager.getInstance(this).registerReceiver(
                broadcastReceiver, new IntentFilter(newsdetail.BROADCAST_NEWSDETAIL_CLOSE));
                int[] arr = new int[]{newsId};
                mRepoDB.ReadTableUserInfo();
                UserinfoModel mUserinfoModel = mRepoDB.getUserinfoModel();
                if( mUserinfoModel != null ) {
                    //-- Solicita el Detalle.
                    ComService comService = new ComService(this,progressBar,mRepoDB);
                    // A null LastServerMessage sends 0 as the number and "0.0" as the text.
                    // Otherwise the same string goes in both, and Integer.valueOf needs it to be a
                    // plain integer.
                    int iLastMessageServer = (mUserinfoModel.LastServerMessage != null) ? Integer.valueOf(mUserinfoModel.LastServerMessage ):0;
                    String stLastMessageServer = (mUserinfoModel.LastServerMessage != null) ? mUserinfoModel.LastServerMessage : "0.0";
                    getnewsdetailsData objNewsDetail = new getnewsdetailsData(mUserinfoModel.Id, arr, iLastMessageServer, stLastMessageServer);
                    objNewsDetail.setBroadcast(true);
                    comService.SendBackend(ComService.TypeCommand.eGetNewsDetails,objNewsDetail,null);
                }
        } else
            textDetail.setHtml(newsModel.Detail);

        TextView textNewsAgency = findViewById(R.id.text_agencia);
        textNewsAgency .setTypeface(mRobotoBold);
        textNewsAgency.setText(DataGlobal.getAgencyName(newsModel.Agency_Id));

        TextView textNewsDate= findViewById(R.id.text_fecha);
        textNewsDate.setTypeface(mRobotoBold);
        String strDate = newsModel.Date;
        // Assumes Date starts as yyyy-MM-dd: characters 5-6 are the month and 8-9 the day.
        // Example: month "03" selects meses[2], cut to three letters, and the label becomes the
        // day followed by "Mar".
        int i = Integer.valueOf(strDate.substring(5, 7), 10);
        String mes = meses[i-1].substring(0, 3);
        textNewsDate.setText(strDate.substring(8,10) + " " + mes);

        TextView textWriter = (TextView) findViewById(R.id.text_writer);
        textWriter.setTypeface(mRobotoBold);
        textWriter.setText(newsModel.Editor);

        //-- Ocultar Imagen del notero apenas viene nulo.
        if(newsModel.Editor == null || newsModel.Editor.length() == 0) {
            AppCompatImageView imgWriter = findViewById(R.id.imageWriter);
            imgWriter.setVisibility(View.GONE);
        }

        //--Image Header
        imgHeader = (ImageView)findViewById(R.id.imgHeader);
        // With false, the main picture is drawn from the record already loaded, without reading
        // the database again.
        updatePicsMain(false);

        LinearLayout linearPage = (LinearLayout) findViewById(R.id.linearPage);
        linearPage.scrollTo(0, 0);
        imgHeader.invalidate();
        imgHeader.setTop(0);

        // Same count as updatePics. Example: PicsQty 4 with Pic1 stored and no PicsEntity row
        // leaves 3 missing.
        totalPics = newsModel.PicsQty;
        if( newsModel != null && totalPics > 0 )
            totalPics -= (newsModel.Pic1 != null && newsModel.Pic1.length > 0) ? 1:0;

        horizontal_images = findViewById(R.id.horizontal_images);
        // The PicsEntity row holds Pic2..Pic6. Without a row the strip stays hidden until
        // updatePics creates the adapter.
        PicsEntityModel picsEntityModel = mRepoDB.ReadTablePicsEntity(newsId);
        if( picsEntityModel != null ) {
            if( totalPics > 0 ) {
                totalPics -= (picsEntityModel.Pic2 != null && picsEntityModel.Pic2.length > 0) ? 1: 0;
                totalPics -= (picsEntityModel.Pic3 != null && picsEntityModel.Pic3.length > 0) ? 1: 0;
                totalPics -= (picsEntityModel.Pic4 != null && picsEntityModel.Pic4.length > 0) ? 1: 0;
                totalPics -= (picsEntityModel.Pic5 != null && picsEntityModel.Pic5.length > 0) ? 1: 0;
                totalPics -= (picsEntityModel.Pic6 != null && picsEntityModel.Pic6.length > 0) ? 1: 0;
            }

            horizontal_images.setVisibility(View.VISIBLE);
            // The adapter keeps this same list object, so refreshPics later changes the list that
            // data refers to.
            data = fill_with_data_user(picsEntityModel);
            horizontalAdapter = new HorizontalAdapter(data, this, true);
            LinearLayoutManager lnr = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            horizontal_images.setLayoutManager(lnr);
            horizontal_images.setAdapter(horizontalAdapter);
        } else {
            horizontal_images.setVisibility(View.GONE);
        }

        settings = getApplicationContext().getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
        // values()[...] throws if the stored int is outside 0..3. The only writer shown stores the
        // index picked in LetterSizeDialog.
        textSize = TextSize.values()[settings.getInt("textsizeDet",TextSize.eShort.ordinal())];
        ChangeTextSize();

        //-- Detail publicity.
        relativeDown = (ConstraintLayout) findViewById(R.id.relativeDown);
        imagePub = (ImageView) findViewById(R.id.imageView2);
        textHeaderPublic = (TextView) findViewById(R.id.textHeaderPublic);
        textHeaderPublic.setTypeface(mRobotoBold);
        textBriefPublic = (TextView) findViewById(R.id.textBriefPublic);
        textBriefPublic.setTypeface(mRobotoRegular);

        // Picking a publicity also stamps its LastShow and saves it.
        publicityModel = getPublicity();

        if (publicityModel == null) {
            if( relativeDown != null )
                relativeDown.setVisibility(View.GONE);
        } else {

            relativeDown.setVisibility(View.VISIBLE);

            // Records a show event (type P) with today's date each time a publicity is displayed.
            Date now = new Date();
            String date = formatter.format(now);
            PubStadModel pubStadModel = new PubStadModel(publicityModel.Id, date, "P");
            mRepoDB.UpdateTablePublicityStad(pubStadModel);

            textHeaderPublic.setText(publicityModel.Name);
            textBriefPublic.setText(publicityModel.Abstrac);
            PublicityPicsModel pubPicsEntityModel = mRepoDB.ReadTablePublicityPics(publicityModel.Id);
            if( pubPicsEntityModel != null ) {
                picPub = pubPicsEntityModel.getPic1();
            }
            else
                picPub = null;
            // With no publicity picture, the image is hidden and both texts widen to 89% of the
            // width with a 5% horizontal bias.
            if (picPub == null || picPub.length == 0) {
                imagePub.setVisibility(View.GONE);
                ConstraintLayout.LayoutParams llp = (ConstraintLayout.LayoutParams)textHeaderPublic.getLayoutParams();
                llp.matchConstraintPercentWidth = 0.89f;
                llp.horizontalBias = 0.05f;
                textHeaderPublic.setLayoutParams(llp);

                llp = (ConstraintLayout.LayoutParams)textBriefPublic.getLayoutParams();
                llp.matchConstraintPercentWidth = 0.89f;
                llp.horizontalBias = 0.05f;
                textBriefPublic.setLayoutParams(llp);
            } else {
                if (picPub != null && picPub.length > 0) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(picPub, 0, picPub.length);
                    imagePub.setImageBitmap(bmp);
                }
            }
        }

        // A click records a view event (type V) and opens PublicityDialog with Pic2, or Pic1 when
        // Pic2 is null.
        OnSingleClickListener publicitClick = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if( publicityModel == null )
                    return;
                Date now = new Date();
                String date = formatter.format(now);
                PubStadModel pubStadModel = new PubStadModel(publicityModel.Id, date, "V");
                mRepoDB.UpdateTablePublicityStad(pubStadModel);

                byte[] bytes = null;
                PublicityPicsModel pubPicsEntityModel = mRepoDB.ReadTablePublicityPics(pubStadModel.PubId);
                if( pubPicsEntityModel != null) {
                    bytes = pubPicsEntityModel.getPic2();
                    if( bytes == null )
                        bytes = pubPicsEntityModel.getPic1();
                }
                new PublicityDialog(newsdetail.this).setHeaderPublicText(publicityModel.Name)
                        .setBriefPublicText(publicityModel.Abstrac)
                        .setPhonePublicText(publicityModel.Business_Phone)
                        .setAddressPublicText(publicityModel.Address)
                        .setDescriptionText(publicityModel.Description)
                        .setUrlText(publicityModel.Url).
                                setPicture(bytes).show();
            }
        };
        relativeDown.setOnClickListener(publicitClick);

        //-- Definir el Click para el Close de Publicity.
        OnSingleClickListener OncloseClick = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                relativeDown.setVisibility(View.GONE);
                Date now = new Date();
                String date = formatter.format(now);
                PubStadModel pubStadModel = new PubStadModel(publicityModel.Id, date, "C");
                mRepoDB.UpdateTablePublicityStad(pubStadModel);

            }
        };
        btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(OncloseClick);
        btnCloseExtra = findViewById(R.id.btn_close_extra);
        btnCloseExtra.setOnClickListener(OncloseClick);

        // The thread sleeps 3000 ms and then writes a V row dated today. processBack interrupts
        // it, so leaving within 3 s skips the row.
        ViewTimer = new Thread() {
            public void run() {
                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // the exception clears the interrupted flag that finally checks
                    interrupt();
                } finally {
                    if( !isInterrupted() ) {
                        Date now = new Date();
                        String date = formatter.format(now);
                        NewsFavLikedModel newsFav = new NewsFavLikedModel(newsId, date,"V");
                        mRepoDB.UpdateTableNewsFav(newsFav);
                    }
                }
            }
        };
        ViewTimer.start();

        scrollView = findViewById(R.id.scrollView);
        // The first layout pass shows the top; the listener is then removed, so later layout passes
        // leave the scroll where the reader put it.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.fullScroll(View.FOCUS_UP);
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * From API 24 the flag overload is used; FROM_HTML_MODE_LEGACY keeps the conversion of the
     * single-argument form used on older versions.
     */
    private Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Picks a uniformly random publicity for the news subcategory, or returns null when there is
     * none. nextDouble lies in [0,1), so iPos ranges over 0..iCont-1; for example 4 entries and x
     * = 0.62 give index 2. The picked object gets LastShow set to now and is written back.
     */
    private PublicityModel getPublicity() {
        int iCont = 0;
        List<PublicityModel> publicityModels = DataGlobal.getPublicityModelDetail(newsModel.Subcategory_Id);
        if( publicityModels != null )
            iCont = publicityModels.size();
		if( iCont == 0 )  // Si esta vacio finaliza.
			return null;
        double x = new Random().nextDouble();
        int iPos = (int)(x * iCont);
        if( iPos >= iCont )
            iPos = 0;
        PublicityModel pubModel = publicityModels.get(iPos);

        Date date = new Date();
        String sCurrentDateTime = formatterPub.format(date);
        pubModel.LastShow = sCurrentDateTime;
        mRepoDB.UpdateTablePublicity(pubModel);

        return pubModel;
    }

    /**
     * Stores one downloaded picture without redrawing the screen; updatePics and updatePicsMain do
     * the redraw. Picture 1 goes into the news record, and that record replaces any home-list
     * entry with the same NewsId before the list is sorted again. Pictures 2..6 go into the
     * PicsEntity row, which is created when missing; any other number saves the row unchanged.
     */
    public void saveImagePics(downParams objDownParams, byte[] arr){
        if( objDownParams.getPicNumber() == 1 ) {
            NewsModel newsModel = mRepoDB.ReadRecordNews(objDownParams.getId());
            newsModel.Pic1 = arr;
            mRepoDB.UpdateTableNews(newsModel);
            if( DataGlobal.getNewsHome() == null )
                DataGlobal.setNewsHome(new ArrayList<>());
            // Deleting before adding keeps a single home entry per NewsId.
            if( ProcessMessage.checkNews(DataGlobal.getNewsHome(), newsModel.NewsId))
                ProcessMessage.deleteNews (DataGlobal.getNewsHome(), newsModel.NewsId);
            DataGlobal.getNewsHome().add(newsModel);
            DataGlobal.sortNewsModelHome();
        } else {
            PicsEntityModel pmEntity = mRepoDB.ReadTablePicsEntity(objDownParams.getId());
            if( pmEntity == null ) {
                pmEntity = new PicsEntityModel();
                pmEntity.NewsId = objDownParams.getId();
            }

            switch (objDownParams.getPicNumber()) {
                case 2: pmEntity.Pic2 = arr; break;
                case 3: pmEntity.Pic3 = arr; break;
                case 4: pmEntity.Pic4 = arr; break;
                case 5: pmEntity.Pic5 = arr; break;
                case 6: pmEntity.Pic6 = arr; break;
            }
            mRepoDB.UpdateTablePicsEntity(pmEntity);
        }
    }

    /**
     * Recounts the missing pictures from the database, then refreshes the existing strip or builds
     * it the first time a PicsEntity row appears. Clearing bDownEndPics at the end lets back
     * navigation finish again.
     */
    public void updatePics(){
        PicsEntityModel picsModel = mRepoDB.ReadTablePicsEntity(newsId);
        totalPics = newsModel.PicsQty;
        if( totalPics > 0 )
            totalPics -= (newsModel.Pic1 != null && newsModel.Pic1.length > 0) ? 1:0;

        if( horizontalAdapter != null ) {
            data = fill_with_data_user(picsModel);
            horizontalAdapter.refreshPics(data);
            if( picsModel != null  ){
                if( totalPics > 0 ) {
                    totalPics -= (picsModel.Pic2 != null && picsModel.Pic2.length > 0) ? 1: 0;
                    totalPics -= (picsModel.Pic3 != null && picsModel.Pic3.length > 0) ? 1: 0;
                    totalPics -= (picsModel.Pic4 != null && picsModel.Pic4.length > 0) ? 1: 0;
                    totalPics -= (picsModel.Pic5 != null && picsModel.Pic5.length > 0) ? 1: 0;
                    totalPics -= (picsModel.Pic6 != null && picsModel.Pic6.length > 0) ? 1: 0;
                }
            }
        } else {
            if(picsModel != null){
                if( totalPics > 0 ) {
                    totalPics -= (picsModel.Pic2 != null && picsModel.Pic2.length > 0) ? 1: 0;
                    totalPics -= (picsModel.Pic3 != null && picsModel.Pic3.length > 0) ? 1: 0;
                    totalPics -= (picsModel.Pic4 != null && picsModel.Pic4.length > 0) ? 1: 0;
                    totalPics -= (picsModel.Pic5 != null && picsModel.Pic5.length > 0) ? 1: 0;
                    totalPics -= (picsModel.Pic6 != null && picsModel.Pic6.length > 0) ? 1: 0;
                }

                horizontal_images.setVisibility(View.VISIBLE);
                data = fill_with_data_user(picsModel);
                horizontalAdapter = new HorizontalAdapter(data, this, true);
                LinearLayoutManager lnr = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
                horizontal_images.setLayoutManager(lnr);
                horizontal_images.setAdapter(horizontalAdapter);
            } else {
                horizontal_images.setVisibility(View.GONE);
            }
        }
        bDownEndPics = false;
    }

    /**
     * With bLoad false, the current newsModel is drawn. With true, the record is read again only
     * when Pic1 is still empty, and the method stops if the record is gone. The picture is resized
     * to the screen width before it is shown.
     */
    public void updatePicsMain(boolean bLoad){
        if( bLoad ){
            // Nothing to do if the main picture is already loaded.
            if( newsModel != null && newsModel.Pic1 != null && newsModel.Pic1.length > 0 )
                return;
            newsModel = mRepoDB.ReadRecordNews(newsId);
            if( newsModel == null )
                return;
        }

        byte[] image = newsModel.Pic1;
        if( image!= null && image.length > 0 ) {
            Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            bmp =  ProcessMessage.getResizeBitmap(bmp, screenWidth, false);
            imgHeader.setImageBitmap(bmp);
        }
    }

    /**
     * Clears the pending-download flag without redrawing anything.
     */
    public void setDownEndPics() {
        bDownEndPics = false;
    }

    @Override
    public void onBackPressed() {
        processBack();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Interrupting the timer cancels the pending view row. While a picture request is pending, the
     * activity is not finished, so back presses are ignored until the flag clears.
     */
    private void processBack(){
        if (ViewTimer != null && !ViewTimer.isInterrupted()) {
            try {
                ViewTimer.interrupt();
            } catch (Exception e) {}
        }
        if( !bDownEndPics )
            finish();
    }

    /**
     * Collects the non-empty pictures among Pic2..Pic6 in order and returns null for a null row.
     * Gaps are skipped, so list positions do not match picture numbers: with only Pic2 and Pic4
     * stored, position 1 is Pic4.
     */
    public List<Data> fill_with_data_user(final PicsEntityModel pics) {
        if( pics == null )
            return null;
        List<Data> data = new ArrayList<>();
        if( pics.Pic2 != null && pics.Pic2.length > 0)
            data.add(new Data(pics.Pic2, null));
        if( pics.Pic3 != null && pics.Pic3.length > 0 )
            data.add(new Data(pics.Pic3, null));
        if( pics.Pic4 != null && pics.Pic4.length > 0 )
            data.add(new Data(pics.Pic4, null));
        if( pics.Pic5 != null && pics.Pic5.length > 0 )
            data.add(new Data(pics.Pic5, null));
        if( pics.Pic6 != null && pics.Pic6.length > 0 )
            data.add(new Data(pics.Pic6, null));

        return data;
    }

    /**
     * Adapter of the horizontal thumbnail strip. Each thumbnail opens the full-size gallery dialog
     * at its position.
     */
    public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.MyViewHolder> {
        List<Data> horizontalList = Collections.emptyList();
        Context context;
        boolean showText = false;

        public HorizontalAdapter(List<Data> horizontalList, Context context, boolean showText) {
        this.horizontalList = horizontalList;
        this.context = context;
        this.showText = showText;
    }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            private final ImageView imageView;
            public MyViewHolder(View view) {
                super(view);
                imageView = (ImageView) view.findViewById(R.id.thumbnail_image);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_detail_img, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Each thumbnail is cropped to the width set in the item's layout params; an empty
            // entry keeps whatever the view already shows.
            byte[] imageBytes = horizontalList.get(position).pic;
            if( imageBytes != null && imageBytes.length > 0 ) {
                int iWidth  = holder.imageView.getLayoutParams().width;
                holder.imageView.setImageBitmap(ProcessMessage.getCropBitmap(convertImage(imageBytes), iWidth, false));
            }
            holder.imageView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    // The dialog is rebuilt on each click, and currentPosition is set so later
                    // swipes start from the tapped picture.
                    generatePhotoDetail();
                    currentPosition = position;
                    byte[] pic = horizontalList.get(position).pic;
                    showImage(pic, position);
                    photoDialog.setContentView(viewDialog);
                    photoDialog.show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return horizontalList.size();
        }

        /**
         * Clears and refills the list the adapter already holds instead of replacing it, then
         * redraws all items.
         */
        public void refreshPics(List<Data> input){
            horizontalList.clear();
            horizontalList.addAll(input);
            this.notifyDataSetChanged();
        }
    }

    /**
     * getDimension returns pixels, and dividing by density gives the value passed to setTextSize.
     * Example: 24 px at density 1.5 gives 16. For None neither view is changed.
     */
    private void ChangeTextSize(){
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        switch( textSize ) {
            case eShort:
                textHeaderDet.setTextSize(getResources().getDimension(R.dimen.detail_title_text_size) / metrics.density);
                textDetail.setTextSize(getResources().getDimension(R.dimen.detail_body_text_size) / metrics.density);
                break;
            case eMedium:
                textHeaderDet.setTextSize(getResources().getDimension(R.dimen.detail_title_text_size_medium) / metrics.density);
                textDetail.setTextSize(getResources().getDimension(R.dimen.detail_body_text_size_medium) / metrics.density);
                break;
            case eLarge:
                textHeaderDet.setTextSize(getResources().getDimension(R.dimen.detail_title_text_size_large) / metrics.density);
                textDetail.setTextSize(getResources().getDimension(R.dimen.detail_body_text_size_large) / metrics.density);
                break;
        }
    }

    /**
     * Builds a fresh gallery view and a title-less dialog with a transparent background. The touch
     * listener turns horizontal swipes into wrapping steps through data.
     */
    private void generatePhotoDetail(){
        viewDialog = View.inflate(this, R.layout.photo_detail, null);
        imgPhoto = (ImageView) viewDialog.findViewById(R.id.img_photo_gallery_detail);
        imgPhoto.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dx = motionEvent.getX();
                        dy = motionEvent.getY();
                        return true;

                    case MotionEvent.ACTION_UP:
                        ux = motionEvent.getX();
                        uy = motionEvent.getY();
                        float deltaX = getX1() - getX2();
                        float deltaY = getY1() - getY2();
                        // A backward step needs a mostly horizontal move of more than MIN_DISTANCE
                        // pixels toward the right. From index 0 it wraps to the last picture; for
                        // example, with 3 pictures it goes from 0 to 2.
                        if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > MIN_DISTANCE && deltaX < 0) {
                            if( currentPosition == 0 )
                                currentPosition = data.size() -1;
                            else
                                currentPosition--;
                            showImage(data.get(currentPosition).pic, currentPosition);
                            return true;
                        }
                        // Any other release that ends left of the touch-down point steps forward,
                        // wrapping from the last index back to 0.
                        if (deltaX > 0) {
                            if( currentPosition == data.size() -1 )
                                currentPosition = 0;
                            else
                                currentPosition++;
                            showImage(data.get(currentPosition).pic, currentPosition);
                            return true;
                        }
                        return false;
                }
                return false;
            }
        });

        txtDescriptionGallery = (TextView) viewDialog.findViewById(R.id.txt_photo_gallery_description);
        txtCurrentPosition = (TextView) viewDialog.findViewById(R.id.txt_photo_current_position);
        txtPhotosTotal = (TextView) viewDialog.findViewById(R.id.txt_photo_total);

        //image slider
        photoDialog = new Dialog(this);
        photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        photoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    /**
     * Shows the picture resized to the screen width, the total count, and a 1-based position
     * label, so index 0 shows "Imagen 1".
     */
    private void showImage(byte[] arr, int iPos){
        if( arr!= null && arr.length > 0 ) {
            Bitmap bmp = BitmapFactory.decodeByteArray(arr, 0, arr.length);
            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            bmp =  ProcessMessage.getResizeBitmap(bmp, screenWidth, false);
            imgPhoto.setImageBitmap(bmp);
        }
        txtPhotosTotal.setText(String.valueOf(data.size()));
        txtCurrentPosition.setText("Imagen " + String.valueOf((iPos + 1)));
    }

    /**
     * Decodes with default options, at full size.
     */
    private static Bitmap convertImage(byte[] buffer) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);

        return bitmap;
    }

    /**
     * Inflates the same menu resource as the popup into the options menu; item clicks are handled
     * only in the popup listener.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Deletes any existing entry at the path given by directory, then writes the bitmap there as a
     * JPEG at quality 80 and returns that absolute path. The bitmap is recycled in every case, so
     * the caller must not draw it afterwards.
     */
    private String savePicture(Context pContext, Bitmap bitmap, File directory) {
        File desFile = directory.getAbsoluteFile();
        FileOutputStream fileOutputStream = null;
        File eFile = new File(directory.getPath());
        if( !eFile.exists() )
            eFile.mkdirs();
        if(desFile.exists())
            desFile.delete();

        try {
            fileOutputStream = new FileOutputStream(desFile.getPath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(!bitmap.isRecycled()){
                bitmap.recycle();
            }
            try {
                if(fileOutputStream != null)
                    fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return desFile.getAbsolutePath();
    }
}
