/*
 * Shows one tab of a news list: it filters the shared home news list by the tab's category, draws
 * each item with its own picture or its agency's, and opens the detail screen on tap. A long press
 * starts a multi-select mode that tracks chosen rows in a boolean array parallel to the list,
 * which the host calls `markFavoritesOrForRead`, `deleteMarks` and `getNewsDetails` to act upon. A
 * bottom publicity banner is picked at random per category, and its shows, views and closes are
 * logged to the repository. The host activity must be `main`, because its context is cast to it
 * throughout. `onCreateView` must run before `onViewCreated`, which reads the tab position that
 * every later step uses.
 */
package app.lorvivex.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.content.res.AppCompatResources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.lorvivex.R;
import app.lorvivex.dialog.PublicityDialog;
import app.lorvivex.model.AgencyModel;
import app.lorvivex.model.AgencyPicModel;
import app.lorvivex.model.NewsFavLikedModel;
import app.lorvivex.model.NewsModel;
import app.lorvivex.model.PubStadModel;
import app.lorvivex.model.PublicityModel;
import app.lorvivex.model.PublicityPicsModel;
import app.lorvivex.model.UserinfoModel;
import app.lorvivex.model.getnewsdetailsData;
import app.lorvivex.tables.RepoDB;
import app.lorvivex.tools.ComService;
import app.lorvivex.tools.DataGlobal;
import app.lorvivex.tools.ProcessMessage;
import app.lorvivex.ui.main;
import app.lorvivex.ui.newsdetail;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class NewsTabsFragment extends Fragment {

    /**
     * The ordinal is what is stored under "textsizeDet" and read back through values()[ordinal],
     * so the order of these constants must not change; None falls to the default branch of
     * ChangeTextSize and leaves row text sizes as the layout sets them.
     */
    private enum TextSize{
        None,
        eShort,
        eMedium,
        eLarge
    };

    /**
     * Minutes the banner stays hidden after a close; it is turned into milliseconds when used, 10
     * * 60 * 1000 = 600000.
     */
    private static final long MINUTOSPUB = 10; /* 10 minutos */

    public static final String MYPREFS = "mySharedPreferences";

    private Typeface mRobotoRegular = null;
    private Typeface mRobotoBold = null;
    private Typeface mRobotoBlack = null;
    private Typeface mRobotoMedium = null;

    private SharedPreferences settings = null;
    private TextSize textSize = TextSize.eShort;

    /**
     * One flag per row of newsModelList, by list position; it is allocated on entering
     * multi-select and set to null when leaving it.
     */
    private boolean[] listSelect;
    /**
     * The view passed to onViewCreated; its context is the host activity and is cast to main
     * whenever the host must be told about selection changes.
     */
    private View copyview = null;

    private OnFragmentInteractionListener mListener;

    private UserinfoModel userinfoModel = null;
    private List<NewsModel> newsModelList;
    private NewsArrayAdapter adapter;
    private int userId;

    /* para el manejo de la publicidad */
    private PublicityModel publicityModel = null;
    private TextView textBriefPublic;
    private TextView textHeaderPublic;
    private ImageView imagePub;
    private ConstraintLayout constraintPublicity = null;
    private byte[] picPub = null;
    private TextView textViewUpdate;

    /**
     * Tab index taken from the pager arguments; 0 is the home tab showing every news item, and the
     * index also selects this tab's slot in DataGlobal's banner-close list.
     */
    private int positionTab = 0;
    /**
     * Minute-precision stamp used for a banner's LastShow, while formatter below keeps only the
     * day for the logged events.
     */
    private SimpleDateFormat formatterPub = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Month names indexed by month number minus one, so month text "03" maps to meses[2].
     */
    private String[] meses = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};

    /**
     * lastPos, lastPosY and bCallDetail together let onResume scroll back to the row that opened
     * the detail screen.
     */
    private int lastPos = 0;
    private int lastPosY = 0;
    private boolean bCallDetail = false;

    private ListView mListView = null;
    private ImageButton btnClose = null;
    private Button btnCloseExtra = null;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ConstraintLayout relativeDown;

    private AdapterView.OnItemClickListener onItemClickListener = null;
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = null;
    private TextView textHeaderItem = null;
    /**
     * bMulti is true while multi-select is on; cantSelect counts the rows currently checked and is
     * reported to the host.
     */
    private boolean bMulti = false;
    private int cantSelect = 0;
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    private RepoDB mRepoDB = null;

    public NewsTabsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_news_tabs, container, false);

        // The repository is fetched from the host only once per fragment instance and published to
        // DataGlobal only if none is set there yet.
        if(mRepoDB == null) {
            mRepoDB = ((main)rootView.getContext()).getRepoDB();
            if(DataGlobal.getRepository() == null)
                DataGlobal.setRepository(mRepoDB);
        }

        // When the user table is empty, userinfoModel stays null and userId stays 0, which
        // getNewsDetails then sends as is.
        if(mRepoDB.ReadTableUserInfo() > 0){
            userinfoModel = mRepoDB.getUserinfoModel();
            userId = userinfoModel.Id;
        }
        mRobotoRegular = Typeface.createFromAsset(rootView.getContext().getAssets(), "fonts/Roboto_Regular.ttf");
        mRobotoBold = Typeface.createFromAsset(rootView.getContext().getAssets(), "fonts/Roboto_Bold.ttf");
        mRobotoBlack = Typeface.createFromAsset(rootView.getContext().getAssets(), "fonts/Roboto_Black.ttf");
        mRobotoMedium = Typeface.createFromAsset(rootView.getContext().getAssets(), "fonts/Roboto_Medium.ttf");

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);

        textViewUpdate = rootView.findViewById(R.id.textDateUpdate);

        relativeDown = rootView.findViewById(R.id.relativeDown);

        imagePub = (ImageView)rootView.findViewById(R.id.imageView2);
        textHeaderPublic = (TextView)rootView.findViewById(R.id.textHeaderPublic);
        textHeaderPublic.setTypeface(mRobotoBold);
        textBriefPublic = (TextView)rootView.findViewById(R.id.textBriefPublic);
        textBriefPublic.setTypeface(mRobotoRegular);

        mListView = (ListView) rootView.findViewById(R.id.listNews);

        /* cerrando la ventana de publicidad */
        View.OnClickListener  closePublicityListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the banner re-anchors the refresh layout's bottom to the parent instead
                // of to the top of the banner, so the list fills the freed space before the banner
                // is hidden.
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mSwipeRefreshLayout.getLayoutParams();
                layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                mSwipeRefreshLayout.setLayoutParams(layoutParams);
                relativeDown.setVisibility(View.GONE);

                // Logs a "C" (closed) event for the shown banner, then stores now plus MINUTOSPUB
                // as this tab's hide-until time; closing at minute 0 keeps the banner away from
                // views created before minute 10.
                Date now = new Date();
                /* cambiando el tiempo para no mostrar la publicidad por un tiempo */
                String nowTime = formatter.format(now);
                PubStadModel pubStadModel = new PubStadModel(publicityModel.Id, nowTime, "C");
                mRepoDB.UpdateTablePublicityStad(pubStadModel);
                // el tiempo siguiente a mostrar es ahora mas MINUTOSPUB
                now.setTime(now.getTime()+MINUTOSPUB*60*1000);
                // Removing then inserting at the same index replaces this tab's entry while
                // keeping the list the same size and in tab order.
                DataGlobal.getLastPubCloseList().remove(positionTab);
                DataGlobal.getLastPubCloseList().add(positionTab, now);
            }
        };

        btnClose = rootView. findViewById(R.id.btn_close);
        btnClose.setOnClickListener(closePublicityListener);
        btnCloseExtra = (Button) rootView. findViewById(R.id.btn_close_extra);
        btnCloseExtra.setOnClickListener(closePublicityListener);

        mSwipeRefreshLayout.setColorSchemeColors(Color.parseColor("#3C22D6"));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                /* minetras se tengan seleccionada alguna opcion no se puede actualizar la lista de noticias */
                if(bMulti){
                    mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }

                // When RefreshNews returns false, the listener leaves without calling
                // setRefreshing(false) itself; otherwise the host rebuilds the list for this tab
                // before the spinner is stopped.
                if(!ProcessMessage.RefreshNews(rootView.getContext(), null,positionTab, mSwipeRefreshLayout, mRepoDB))
                    return;
                ((main)copyview.getContext()).RefreshListView(positionTab);

                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be read first, since the date label, the list filter and the banner slot below all
        // depend on it.
        positionTab = FragmentPagerItem.getPosition(getArguments());

        copyview = view;
        settings = copyview.getContext().getApplicationContext().getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
        // The stored ordinal picks the row text size, defaulting to eShort when nothing is saved.
        textSize = TextSize.values()[settings.getInt("textsizeDet", TextSize.eShort.ordinal())];

        String date = DataGlobal.ReadDateNews(positionTab);
        if (date == null || date.isEmpty()){
            textViewUpdate.setText("");
        } else {
            // The stored date is sliced by position: characters 0-1 are the day, 3-4 the month and
            // 11-15 the time, so month "03" yields "Actualizado <day> de Marzo / <hh:mm>".
            int month = Integer.valueOf(date.substring(3,5), 10);
            textViewUpdate.setText("Actualizado " + date.substring(0,2) + " de " + meses[month-1] + " / " + date.substring(11,16));
        }

        // Fills newsModelList before the adapter is created at the end of this method.
        processList(positionTab);

        onItemClickListener = new AdapterView.OnItemClickListener() {
            // argument position gives the index of item which is clicked
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                // A normal tap logs a "C" row for the news with today's date, remembers the row's
                // position and its top rounded to the nearest pixel for onResume, then opens the
                // detail activity with the NewsId and this tab.
                if (bMulti == false) {
                    Date now = new Date();
                    String today = formatter.format(now);
                    NewsFavLikedModel model = new NewsFavLikedModel(adapter.getItem(position).NewsId, today, "C");
                    mRepoDB.UpdateTableNewsFav(model);

                    bCallDetail = true;
                    lastPos = position;
                    lastPosY = (int) (view.getY() + 0.5f);
                    /* llamando a mostrar la noticia en la actividad de newsDetail */
                    Bundle args = new Bundle();
                    args.putInt("NewsId", adapter.getItem(position).NewsId);
                    args.putInt("Category", positionTab);

                    Intent intent = new Intent(adapterView.getContext(), newsdetail.class);
                    intent.putExtras(args);
                    startActivity(intent);
                } else {
                    int rowNumber = (int) view.getTag();
                    {
                        ImageView imageView = view.findViewById(R.id.imgIconNews);
                        // The row's image is chosen from the flag before it is flipped: a checked
                        // row gets its picture back, because rowNumber -1 skips the check-mark
                        // branch of setRowviewImage, and an unchecked row gets the check mark; the
                        // host is then sent the new count.
                        if(listSelect[position]) {
                            setRowviewImage(imageView, adapter.getItem(position), -1);
                            cantSelect--;
                        } else {
                            imageView.setImageDrawable(AppCompatResources.getDrawable(copyview.getContext(), R.drawable.ic_multi_check_mark));
                            cantSelect++;
                        }
                        ((main) copyview.getContext()).RefreshSelect(cantSelect);
                        listSelect[position] = !listSelect[position];
                    }
                }
            }
        };

        mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                /* cambiando el modo de seleccion multiple */
                bMulti = !bMulti;
                ((main)copyview.getContext()).multiselectToolbar(bMulti);
                if(newsModelList != null && newsModelList.size() > 0 && bMulti) {
                    listSelect = new boolean[newsModelList.size()];
                } else
                    listSelect = null;
                if(bMulti == false){
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    // Since the array was just allocated, the pressed row always takes the
                    // unchecked branch, so the long-pressed row becomes the first selection and
                    // the count becomes 1.
                    cantSelect = 0;
                    int rowNumber = (int) view.getTag();
                    {
                        ImageView imageView = view.findViewById(R.id.imgIconNews);
                        if(listSelect[position]) {
                            setRowviewImage(imageView, adapter.getItem(position), -1);
                            cantSelect--;
                        } else {
                            imageView.setImageDrawable(AppCompatResources.getDrawable(copyview.getContext(), R.drawable.ic_multi_check_mark));
                            cantSelect++;
                        }
                        ((main)copyview.getContext()).RefreshSelect(cantSelect);
                        listSelect[position] = !listSelect[position];
                    }
                }
                return true;
            }
        };

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)mSwipeRefreshLayout.getLayoutParams();

        /* verificando primer si se debe mostrar entoces la publicidad */
        Date time = DataGlobal.getLastPubCloseList().get(positionTab);
        if(time.after(new Date())){
            layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            mSwipeRefreshLayout.setLayoutParams(layoutParams);
            relativeDown.setVisibility(View.GONE);
        } else {
            // A null result means this category has no publicity, so the banner is hidden the same
            // way as after a close.
            publicityModel = getPublicity(positionTab);
            if (publicityModel == null) {
                if(relativeDown != null) {
                    layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                    layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                    mSwipeRefreshLayout.setLayoutParams(layoutParams);
                    relativeDown.setVisibility(View.GONE);
                }
            } else {
                // Showing the banner anchors the list's bottom to the banner's top and logs a "P"
                // (shown) event with today's date.
                relativeDown.setVisibility(View.VISIBLE);
                layoutParams.bottomToTop = R.id.relativeDown;
                layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                mSwipeRefreshLayout.setLayoutParams(layoutParams);

                String nowTime = formatter.format(new Date());
                PubStadModel pubStadModel = new PubStadModel(publicityModel.Id, nowTime, "P");
                mRepoDB.UpdateTablePublicityStad(pubStadModel);

                textHeaderPublic.setText(publicityModel.Name);
                textBriefPublic.setText(publicityModel.Abstrac);
                PublicityPicsModel modelPic = mRepoDB.ReadTablePublicityPics(publicityModel.Id);
                if(modelPic != null)
                    picPub = modelPic.getPic1();
                else
                    picPub = null;
                // Without a first picture the image is hidden, and the header and brief are
                // widened to 89% of the banner with a 5% left bias to fill its place.
                if (picPub == null || picPub.length == 0) {
                    imagePub.setVisibility(View.GONE);
                    ConstraintLayout.LayoutParams layoutParams1 = (ConstraintLayout.LayoutParams) textHeaderPublic.getLayoutParams();
                    layoutParams1.matchConstraintPercentWidth = 0.89f;
                    layoutParams1.horizontalBias = 0.05f;
                    textHeaderPublic.setLayoutParams(layoutParams1);
                    ConstraintLayout.LayoutParams layoutParams2 = (ConstraintLayout.LayoutParams) textBriefPublic.getLayoutParams();
                    layoutParams2.matchConstraintPercentWidth = 0.89f;
                    layoutParams2.horizontalBias = 0.05f;
                    textBriefPublic.setLayoutParams(layoutParams2);
                } else {
                    /* si existe imagen se muestra */
                    if (picPub != null && picPub.length > 0) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(picPub, 0, picPub.length);
                        imagePub.setImageBitmap(bitmap);
                    }
                }
            }
        }

        // Tapping the banner logs a "V" event and opens a dialog with the full details, preferring
        // the second picture and falling back to the first.
        View.OnClickListener  openPublicityListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (publicityModel == null)
                    return;

                String nowTime = formatter.format(new Date());
                PubStadModel pubStadModel = new PubStadModel(publicityModel.Id, nowTime, "V");
                mRepoDB.UpdateTablePublicityStad(pubStadModel);

                PublicityPicsModel picsModel = mRepoDB.ReadTablePublicityPics(pubStadModel.PubId);

                byte[] picture = null;

                if(picsModel != null) {
                    picture = picsModel.getPic2();
                    if (picture == null)
                        picture = picsModel.getPic1();
                }

                PublicityDialog dialog = new PublicityDialog(copyview.getContext())
                        .setHeaderPublicText(publicityModel.Name)
                        .setBriefPublicText(publicityModel.Abstrac)
                        .setPhonePublicText(publicityModel.Business_Phone)
                        .setAddressPublicText(publicityModel.Address)
                        .setDescriptionText(publicityModel.Description)
                        .setUrlText(publicityModel.Url)
                        .setPicture(picture);

                dialog.show();
            }
        };
        relativeDown.setOnClickListener(openPublicityListener);

        // Without a list, the adapter and click listeners are not set here; UpdateAdapter from
        // onResume sets them once newsModelList exists.
        if(newsModelList == null)
            return ;

        /* cargando la lista de las noticias */
        adapter = new NewsArrayAdapter(view.getContext(), newsModelList);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(onItemClickListener);
        mListView.setOnItemLongClickListener(mOnItemLongClickListener);
    }

    /**
     * Leaves multi-select from the host's side; the redraw removes check marks because
     * setRowviewImage shows them only while bMulti is true.
     */
    public void restoreNoMultiselect(){
        bMulti = false;
        ((main)copyview.getContext()).multiselectToolbar(bMulti);
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Logs every checked row with type "F" (favorites true) or "R" and today's date; the result is
     * true only when at least one row was checked and the last checked row has a non-zero NewsId.
     */
    public boolean markFavoritesOrForRead(final boolean favorites){
        int newsId = 0;

        if(listSelect == null || newsModelList == null)
            return false;
        Date now = new Date();
        String today = formatter.format(now);
        String type = "F";
        if(!favorites)
            type = "R";

        for (int i= 0; i<listSelect.length;++i) {
            if (listSelect[i]) {
                newsId = newsModelList.get(i).NewsId;
                NewsFavLikedModel model = new NewsFavLikedModel(newsId, today, type);
                mRepoDB.UpdateTableNewsFav(model);
            }
        }
        if(newsId != 0)
            return true;
        else
            return false;
    }

    /**
     * Requires listSelect to be non-null; it counts the checked rows, copies their NewsIds in list
     * order into an array of that size, and sends them in one eGetNewsDetails request, sending
     * nothing when no row is checked.
     */
    public void getNewsDetails(final ProgressBar progressBar){
        int cant = 0;

        for (int i= 0; i<listSelect.length;++i) {
            if (listSelect[i]) {
                cant++;
            }
        }
        if(cant == 0)
            return;

        int[] news = new int[cant];

        int item=0;
        for (int i= 0; i<listSelect.length;++i) {
            if (listSelect[i]) {
                news[item++] = newsModelList.get(i).NewsId;
            }
        }
        ComService comService = new ComService(copyview.getContext(), progressBar, mRepoDB);
        int lastMessage = 0;
        String lastUpdate = "0.0";
        // Integer.valueOf throws NumberFormatException when LastServerMessage is not plain integer
        // text.
        if(userinfoModel != null && userinfoModel.LastServerMessage != null)
            lastMessage = Integer.valueOf(userinfoModel.LastServerMessage);
        if(userinfoModel != null && userinfoModel.LastServerMessage != null)
            lastUpdate = userinfoModel.LastServerMessage;
        getnewsdetailsData getnewsDetails = new getnewsdetailsData(userId, news, lastMessage, lastUpdate);
        comService.SendBackend(ComService.TypeCommand.eGetNewsDetails, getnewsDetails, null);
    }

   /**
    * Each checked news item is removed from the shared home list; if it is still marked favorite
    * or for-read it is kept in the database with IsDelete "Y", otherwise it is deleted there.
    */
   public boolean deleteMarks(){
       int newsId = 0;
       if(listSelect == null || newsModelList == null)
           return false;

       int cant = 0;
       for(int i= 0; i<listSelect.length;++i)
           if(listSelect[i]) {
               ++cant;
               NewsModel currentNews = newsModelList.get(i);
               /* mejor quitar la referencia a las noticias en home */
               DataGlobal.getNewsHome().remove(currentNews);
               newsId = currentNews.NewsId;
               /* verificando si no esta en otronfav o para leer */
               if(mRepoDB.ExistsNewsFav(newsId, "F", null) > 0 || mRepoDB.ExistsNewsFav(newsId, "R", null) > 0) {
                   currentNews.IsDelete = "Y";
                   mRepoDB.UpdateTableNews(currentNews);
               }else {
                   mRepoDB.DeleteNews(newsId, false);
               }
           }
       /* actualizando la cantidad de noticias en la lista */
       listSelect = new boolean[newsModelList.size()];
       if(cant == listSelect.length)
           listSelect = null;
       else listSelect = new boolean[listSelect.length-cant];
       // The host's counter is reset only when it was above zero, so a call with nothing counted
       // does not notify it.
       if(cantSelect >0) {
           cantSelect = 0;
           ((main) copyview.getContext()).RefreshSelect(cantSelect);
       }
       if(newsId != 0)
           return true;
       else
           return false;
   }

    @Override
    public void onResume() {
        super.onResume();

        // The list is rebuilt from the shared home list on every resume, so changes made on the
        // detail screen appear here.
        UpdateAdapter(positionTab);

        /* al volver del detail se restaura la posicion de la lista */
        if(mListView != null && bCallDetail) {
            bCallDetail = false;
            // Restores the row that was tapped to the same vertical offset it had, but only once
            // per detail visit because the flag is cleared.
            mListView.setSelectionFromTop(lastPos, lastPosY);
        }

        // Reads the text size preference again; rows drawn afterwards use the new value.
        textSize = TextSize.values()[settings.getInt("textsizeDet", TextSize.eShort.ordinal())];
    }

    /**
     * A check mark is drawn only in multi-select for a checked, in-range row; rowNumber -1 forces
     * a picture. Picture order: the news item's Pic1, then the agency picture by Agency_Id,
     * cropped to the view's layout width; if neither exists, a Logo beginning with "ic_" is loaded
     * as a drawable by name, and any other Logo falls back to the agency picture looked up by the
     * agency record's Id.
     */
    private void setRowviewImage(ImageView imageView, NewsModel currentNews, int rowNumber) {

        if (listSelect != null && bMulti && rowNumber != -1 && listSelect.length > rowNumber && listSelect[rowNumber]) {
            imageView.setImageDrawable(AppCompatResources.getDrawable(copyview.getContext(), R.drawable.ic_multi_check_mark));
        }
        else {
            /* poniendo la imagen que puede existir */
            byte[] picture1 = currentNews.Pic1;
            if (picture1 == null ||
                    picture1.length == 0) {
                /* leer la imagen de la agencia */
                AgencyPicModel agencyPicModel = mRepoDB.ReadRecordAgencyPic(currentNews.Agency_Id);
                if (agencyPicModel != null)
                    picture1 = agencyPicModel.Pic;
            }
            if (picture1 != null && picture1.length > 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(picture1, 0, picture1.length);
                int width = imageView.getLayoutParams().width;
                bitmap = ProcessMessage.getCropBitmap(bitmap, width, false);
                imageView.setImageBitmap(bitmap);
            } else {
                /* si la noticia no tiene su imagen correspondiente entonces
                 * se mostrara la imagen de la agencia
                 */
                AgencyModel agencyModel = mRepoDB.ReadRecordAgency(currentNews.Agency_Id);
                // Logo must be at least three characters long, or substring throws.
                if (agencyModel.Logo.substring(0, 3).equals("ic_")) {
                    int resId = getResources().getIdentifier(agencyModel.Logo, "drawable", getContext().getPackageName());
                    imageView.setImageDrawable(AppCompatResources.getDrawable(copyview.getContext(), resId));
                } else {
                    AgencyPicModel agencyPicModel = mRepoDB.ReadRecordAgencyPic(agencyModel.Id);
                    if (agencyPicModel != null && (picture1 = agencyPicModel.Pic) != null && picture1.length > 0) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(picture1, 0, picture1.length);
                        int width = imageView.getLayoutParams().width;
                        bitmap = ProcessMessage.getCropBitmap(bitmap, width, false);
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

    /**
     * The adapter keeps its own copy of the list, so later changes to newsModelList reach the rows
     * only through refreshEvents; getCount and getItem read that copy.
     */
    public class NewsArrayAdapter extends ArrayAdapter<NewsModel> {
        private final Context context;
        private final List<NewsModel> values;
        private TextView textHeader, textBrief;

        public NewsArrayAdapter(Context context, List<NewsModel> list) {
            super(context, -1, list);
            this.context = context;
            values = new ArrayList<NewsModel>();
            if(list != null)
                values.addAll(list);

        }

        /**
         * A new row is inflated on every call and tagged with its NewsId; textHeader and textBrief
         * are reassigned to this row before ChangeTextSize, which resizes whichever row they point
         * to.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.fragment_news, parent, false);

            rowView.setTag(values.get(position).NewsId);

            textHeader = rowView.findViewById(R.id.textHeader);
            textBrief = rowView.findViewById(R.id.textBrief);

            TextView textSubcat = rowView.findViewById(R.id.text_subcatego);
            TextView textAgency = rowView.findViewById(R.id.text_agencia);
            TextView textDate = rowView.findViewById(R.id.text_fecha);


            textHeader.setTypeface(mRobotoMedium);
            textBrief.setTypeface(mRobotoRegular);
            textSubcat.setTypeface(mRobotoBlack);
            textAgency.setTypeface(mRobotoBold);
            textDate.setTypeface(mRobotoBold);

            textHeader.setText(values.get(position).Header);
            textBrief.setText(values.get(position).Brief);
            textSubcat.setText(DataGlobal.getSubCategoryName(values.get(position).Subcategory_Id));
            textAgency.setText(DataGlobal.getAgencyName(values.get(position).Agency_Id));
            // Dates are sliced as "yyyy-MM-dd...": characters 5-6 are the month and 8-9 the day,
            // so month "07" gives "<day> Jul"; dates of ten characters or fewer leave the layout's
            // text.
            if (values.get(position).Date.length() > 10) {
                int month = Integer.valueOf(values.get(position).Date.substring(5, 7), 10);
                textDate.setText(values.get(position).Date.substring(8, 10) + " " + meses[month - 1].substring(0, 3));
            }

            ImageView imageView = rowView.findViewById(R.id.imgIconNews);

            setRowviewImage(imageView, values.get(position), position);


            ChangeTextSize();

            return rowView;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public NewsModel getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handlers work by position instead.
            return 0;
        }

        /**
         * Replaces the copied list with a new one and redraws; the caller's list is copied, not
         * kept.
         */
        public void refreshEvents(List<NewsModel> list) {
            values.clear();
            values.addAll(list);
            this.notifyDataSetChanged();
        }

        /**
         * getDimension returns pixels, and dividing by density gives the value in dp;
         * setTextSize(float) takes sp, so the layout size is kept at the default font scale, e.g.
         * 32 px at density 2 becomes 16. Equal min and max line counts keep every brief, and so
         * every row, the same height.
         */
        private void ChangeTextSize() {
            float titleFontSize = 0, titleLineSpace = 0, briefFontSize = 0;
            int briefMaxLine = 0, briefMinLine = 0;
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

            switch (textSize) {
                case eShort: {
                    titleFontSize = getResources().getDimension(R.dimen.frag_title_text_size);
                    titleFontSize = titleFontSize / metrics.density;

                    titleLineSpace = 1;

                    briefFontSize = getResources().getDimension(R.dimen.frag_brief_text_size);
                    briefFontSize = briefFontSize / metrics.density;

                    briefMaxLine = 3;
                    briefMinLine = 3;
                    break;
                }
                case eMedium: {
                    titleFontSize = getResources().getDimension(R.dimen.frag_title_text_size_medium);
                    titleFontSize = titleFontSize / metrics.density;

                    titleLineSpace = 1;
                    briefFontSize = getResources().getDimension(R.dimen.frag_brief_text_size_medium);
                    briefFontSize = briefFontSize / metrics.density;

                    briefMaxLine = 2;
                    briefMinLine = 2;
                    break;
                }
                case eLarge: {
                    titleFontSize = getResources().getDimension(R.dimen.frag_title_text_size_large);
                    titleFontSize = titleFontSize / metrics.density;

                    titleLineSpace = 0.9f;

                    briefFontSize = getResources().getDimension(R.dimen.frag_brief_text_size_large);
                    briefFontSize = briefFontSize / metrics.density;

                    briefMaxLine = 2;
                    briefMinLine = 2;
                    break;
                }
                default:
                    return;
            }
            {
                textHeader.setTextSize(titleFontSize);
                textHeader.setLineSpacing(0, titleLineSpace);
                textBrief.setTextSize(briefFontSize);
                textBrief.setMaxLines(briefMaxLine);
                textBrief.setMinLines(briefMinLine);
            }
        }

        @TargetApi(Build.VERSION_CODES.O_MR1)
        private boolean overText(){
            textHeader.getTop();
            textHeader.getTextSize();
            textHeader.getAutoSizeMaxTextSize();
            textHeader.getAutoSizeMinTextSize();
            textBrief.getTextSize();
            textBrief.getAutoSizeMaxTextSize();
            textBrief.getAutoSizeMinTextSize();
            return false;
        }
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public void ToVisibility() {
        if(constraintPublicity == null)
            return;
        constraintPublicity.setVisibility(View.VISIBLE);
    }

    /**
     * nextDouble is below 1, so random * cant truncates to an index from 0 to cant-1; with 3
     * banners and 0.7 the pick is index 2. The chosen banner's LastShow is stamped with the
     * current minute and saved before it is returned.
     */
    private PublicityModel getPublicity(int category) {
        List<PublicityModel> publicityModelList = DataGlobal.getPublicityModel(category);
        int cant = publicityModelList != null ? publicityModelList.size() : 0;
        if(cant == 0)
            return null;
        double random = new Random().nextDouble();
        int result = (int)(random * cant);
        PublicityModel pModel = publicityModelList.get(result < cant ? result : 0);
        /* cambiamos la hora de ultimo uso */
        Date today = new Date();
        pModel.LastShow = formatterPub.format(today);
        mRepoDB.UpdateTablePublicity(pModel);
        return pModel;
    }

    public void UpdateAdapter(int pos) {
        // Rebuilds newsModelList for the tab passed in, which may remove items from the shared
        // list as a side effect.
        processList(pos);  /* la lista de noticias se separan por categorias */

        if(newsModelList == null)
            return;

        // The adapter and listeners are set here as well because onViewCreated skips them when the
        // list was null at that time.
        if(adapter == null) {
            adapter = new NewsArrayAdapter(getContext(), newsModelList);
            mListView.setAdapter(adapter);
        } else {
            adapter.refreshEvents(newsModelList);
            mListView.setAdapter(adapter);
        }
        mListView.setOnItemClickListener(onItemClickListener);
        mListView.setOnItemLongClickListener(mOnItemLongClickListener);

        adapter.notifyDataSetChanged();

        /* actualizando la fecha de la ultima actualizacion de la noticia */
        String date = DataGlobal.ReadDateNews(positionTab);
        // Same date label as in onViewCreated, refreshed after each rebuild.
        if (date == null || date.isEmpty()){
            textViewUpdate.setText("");
        } else {
            int month = Integer.valueOf(date.substring(3,5), 10);
            textViewUpdate.setText("Actualizado " + date.substring(0,2) + " de " + meses[month-1] + " / " + date.substring(11,16));
        }
    }

    /**
     * newsId is a NewsId, not a row index. Only the first match gets the new Pic1. The
     * rebuilt list is scrolled back to the previous first visible row at offset 0.
     */
    public void UpdateItem(int newsId, byte[] buffer){
        if(DataGlobal.getNewsHome() == null)
            return;
        /* buscando la noticia para actualizar su imagen */
        for(int i=0;i < DataGlobal.getNewsHome().size(); ++i) {
            NewsModel model = DataGlobal.getNewsHome().get(i);
            if (model.NewsId == newsId) {
                // The first visible row is captured before UpdateAdapter, which sets the adapter
                // again and so moves the scroll position.
                int indexMarked = mListView.getFirstVisiblePosition();
                DataGlobal.getNewsHome().get(i).Pic1 = buffer;
                /* cargando la lista de las noticias */
                UpdateAdapter(positionTab);
                mListView.setSelectionFromTop(indexMarked, 0);
                return;
            }
        }
    }

    /**
     * Tab 0 takes the shared home list as it is; any other tab keeps items whose subcategory maps
     * to this tab. An item whose subcategory maps to tab 0 is purged while another tab is
     * filtered: it is soft-deleted if favorite or for-read, otherwise deleted, and removed from
     * the shared list.
     */
    private void processList(int position) {
        List<NewsModel> newsHome = null;
        if(position == 0){
            newsHome = DataGlobal.getNewsHome();
        } else {
            NewsModel model = null;
            if(DataGlobal.getNewsHome() != null) {
                newsHome = new ArrayList<NewsModel>();
                for(int i=0;i<DataGlobal.getNewsHome().size(); ++i) {
                    int category = DataGlobal.getSubCategoryTab(DataGlobal.getNewsHome().get(i).Subcategory_Id);
                    if(category == 0){
                        model = DataGlobal.getNewsHome().get(i);
                        int newsId = model.NewsId;
                        if(mRepoDB.ExistsNewsFav(newsId, "F", null) > 0 || mRepoDB.ExistsNewsFav(newsId, "R", null) > 0) {
                            model.IsDelete = "Y";
                            mRepoDB.UpdateTableNews(model);
                        }else {
                            mRepoDB.DeleteNews(newsId, false);
                        }
                        DataGlobal.getNewsHome().remove(i);
                        // Stepping i back compensates for the removal shifting the next item into
                        // slot i, so no item is skipped.
                        --i;
                    }else
                    if(category == position)
                        newsHome.add(DataGlobal.getNewsHome().get(i));
                }
            }
        }

        // With no shared list, the tab's list is emptied rather than set to null, so an existing
        // adapter still holds a valid list reference.
        if(newsHome == null) {
            /* obviamente ya no hay noticias para esta categoria */
            if(newsModelList != null)
                newsModelList.clear();
            return;
        }

        if(newsModelList == null)
            newsModelList = new ArrayList<NewsModel>();
        // The tab keeps its own list object and only replaces its contents, so the shared list is
        // never changed through newsModelList.
        newsModelList.clear();
        newsModelList.addAll(newsHome);
    }

    /**
     * Number of rows currently checked in multi-select, as tracked by the click handlers and reset
     * by deleteMarks.
     */
    public int getCantSelect() {
        return cantSelect;
    }
}
