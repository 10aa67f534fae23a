/*
 * Hosts the app's main news screen: a tabbed pager of NewsTabsFragment pages, a navigation drawer,
 * and a toolbar that switches between a normal mode and a multi-select mode. onCreate reads
 * categories, subcategories and the user's chosen subcategories from RepoDB through tabs(), which
 * builds one tab per category and publishes the tab and name lookup maps to DataGlobal before the
 * pager adapter is created. Toolbar buttons act on whichever fragment is current, reached through
 * adapter.getPage with the pager's current index. Fragments and background code call back into the
 * public methods to refresh lists, store downloaded pictures, update the selection count and
 * toggle the progress bar.
 */
package app.lorvivex.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.lorvivex.R;
import app.lorvivex.dialog.TerminosDialog;
import app.lorvivex.fragments.NewsTabsFragment;
import app.lorvivex.model.AgencyPicModel;
import app.lorvivex.model.CategoryModel;
import app.lorvivex.model.NewsModel;
import app.lorvivex.model.PicsEntityModel;
import app.lorvivex.model.SubcategoryModel;
import app.lorvivex.model.UserinfoModel;
import app.lorvivex.model.downAgencyParams;
import app.lorvivex.model.downParams;
import app.lorvivex.tables.RepoDB;
import app.lorvivex.tools.ComService;
import app.lorvivex.tools.CustomTypefaceSpan;
import app.lorvivex.tools.DataGlobal;
import app.lorvivex.tools.HamburgerDrawable;
import app.lorvivex.tools.OnSingleClickListener;
import app.lorvivex.tools.ProcessMessage;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class main extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener  {

    private Toolbar toolbar;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    private ProgressBar progressBar;
    private TextView textSelect;
    private ViewPager viewPager;
    /**
     * Created once in onCreate after tabs() has run; each later lookup of the current fragment
     * goes through adapter.getPage, which returns null for a page that has no fragment instance
     * yet.
     */
    private FragmentPagerItemAdapter adapter = null;
    private NewsTabsFragment frag;
    /**
     * Index of the last tab chosen through the pager listener; onResume refreshes this tab. It
     * starts at 0, the first tab, until the user changes pages.
     */
    private int lastPosition = 0;
    /**
     * Guards against overlapping refreshes. It is set when the refresh button starts a refresh and
     * cleared by RefreshListView, by resetRefreshActive, or at once if ProcessMessage.RefreshNews
     * returns false.
     */
    private boolean bRefreshActive = false;
    private RepoDB mRepoDB = null;
    private UserinfoModel userinfoModel = null;
    private ImageView imgUser;
    private byte[] pic;
    /**
     * Tab index captured when delete is pressed, kept in a field because the confirm callback that
     * uses it runs later, after the dialog is answered.
     */
    private int posMulti;
    private  int materialButtonState;
    private  int actionBarMenuState;
    private  boolean direction;
    private  DrawerLayout drawerLayout;
    private AppCompatImageButton btnRefresh;
    private AppCompatImageButton btnSearch;

    private AppCompatImageButton btn_back;
    private AppCompatImageButton btn_favorite;
    private AppCompatImageButton btn_porleer;
    private AppCompatImageButton btn_get_detail;
    private AppCompatImageButton btn_delete;

    private TextView textNotification;
    private TextView textFavorite;
    private Typeface mRobotoRegular;
    private Typeface mRobotoBold;
    private Typeface mRobotoMedium;
    private Typeface mSansLight;
    private AppCompatImageView imageFace;
    private AppCompatImageView imageInstagram;
    private AppCompatImageView imageShare;
    private NavigationView navView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, ahead of any view inflation in this method.
        ProcessMessage.adjustFontScale(this.getResources().getConfiguration(), this);

        setContentView(R.layout.activity_main);
        ProcessMessage.ChangeColorStatusBar(this);
        ProcessMessage.transparentStatusAndNavigation(this);

        // mRepoDB is the single database helper for this activity; every read and write below and
        // the getRepoDB accessor share it.
        if (mRepoDB == null)
            mRepoDB = new RepoDB(this);

        // userinfoModel stays null when the user-info table is empty; the drawer-menu loop and the
        // avatar code both check for that null.
        if (mRepoDB.ReadTableUserInfo() > 0)
            userinfoModel = mRepoDB.getUserinfoModel();


        mRobotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        mRobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");
        mRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Medium.ttf");
        mSansLight = Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro_Light.ttf");

        progressBar = findViewById(R.id.progressBarMain);
        // SRC_IN replaces the spinner drawable's colour with the given one while keeping its
        // shape.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#3C22D6"), PorterDuff.Mode.SRC_IN);


        //setToolbar
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

// Custom Tabs
        ViewGroup customNav = findViewById(R.id.tab);
        LayoutInflater.from(this).inflate(R.layout.smart_tab_layout, customNav, true);

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        viewPager =  findViewById(R.id.viewpager);

        final SmartTabLayout viewPagerTab = findViewById(R.id.viewpagertab);

        // The first child of the SmartTabLayout is the strip holding one TextView per tab;
        // changeTabsTitleTypeFace walks these children to restyle titles.
        LinearLayout lyTabs = (LinearLayout) viewPagerTab.getChildAt(0);

        FragmentPagerItems pages = new FragmentPagerItems(this);

        // tabs() must run before the adapter is built because it fills the DataGlobal maps that
        // link tab indexes to category and subcategory ids.
        String[] vec_tabs = tabs();

        for (String vec_tab : vec_tabs) {
            // Every tab uses the same fragment class; a page tells its content apart only by the
            // index it is given later through UpdateAdapter.
            pages.add(FragmentPagerItem.of(vec_tab, NewsTabsFragment.class));
        }

        adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), pages);

        viewPager.setAdapter(adapter);
        viewPagerTab.setViewPager(viewPager);
        viewPagerTab.setDividerColors(0);

        // Bolds the first tab title at start, since the pager opens on index 0 and onPageSelected
        // does not fire for the initial page.
        changeTabsTitleTypeFace(lyTabs, 0);

        viewPagerTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                // Selecting a page reloads that page's list, bolds its title and leaves
                // multi-select mode, so a selection never carries over to another tab.
                frag = (NewsTabsFragment) adapter.getPage(position);
                if (frag == null)
                    return;

                frag.ToVisibility();
                lastPosition = position;
                frag.UpdateAdapter(position);

                changeTabsTitleTypeFace(lyTabs, position);
                // Resets the toolbar and the now-current fragment's selection state.
                restoreNoMultiselect();
            }
        });


        navView = findViewById(R.id.nav_view);
        // Passing null keeps the menu icons in their own colours instead of the drawer's default
        // tint.
        navView.setItemIconTintList(null);
        navView.setNavigationItemSelectedListener(this);

        // textview custom

        HtmlTextView footerTextView = findViewById(R.id.footer_item_1);

        String version = "2.0.6";

        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy");
        String yearDef = dateFormatGmt.format(new Date());

        // The footer year comes from the device clock each time the activity is created, formatted
        // as a four-digit year.
        footerTextView.setHtml("Copyright © " + yearDef + " <font color='#3c22d6'><b>QBolá?!</b></font> v<b>" + version + "</b>");

        footerTextView.setTypeface(mSansLight);

        final Menu nav_Menu = navView.getMenu();

        // Assumes the drawer menu has at least 11 items, because getItem throws for an index past
        // the end; only the first 11 items get restyled or hidden.
        for (int index = 0; index < 11; index++) {
            MenuItem nav_menu_item = nav_Menu.getItem(index);

            if (userinfoModel != null) {
                // When the stored user has Rmod equal to 2, the login and register entries are
                // hidden; with no stored user or any other Rmod both stay visible.
                if (userinfoModel.Rmod == 2) {
                    int newItemId = nav_menu_item.getItemId();
                    switch (newItemId) {
                        case R.id.nav_login:
                        case R.id.nav_register:
                            nav_menu_item.setVisible(false);
                            break;
                    }
                }
            }

            // Applied to every item in the loop, hidden or not, so each title gets the bold font
            // and grey colour.
            applyFontToMenuItem(nav_menu_item, mRobotoBold, Color.parseColor("#87868A"));
        }



        drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Replaces the toggle's default arrow with the app's own hamburger drawable;
        // multiselectToolbar sets it again when leaving selection mode.
        toggle.setDrawerArrowDrawable(new HamburgerDrawable(this));

        drawer.setDrawerListener(toggle);
        // syncState aligns the toggle icon with the drawer's current open or closed state; it is
        // needed after the toggle is attached.
        toggle.syncState();

        // The toolbar's first child is the custom layout that holds the refresh, search and
        // multi-select buttons, so all of them are found through it.
        View childView = toolbar.getChildAt(0);

        btnRefresh = childView.findViewById(R.id.btn_refresh);
        btnRefresh.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                int position = viewPager.getCurrentItem();
                // A second tap while a refresh is still running does nothing. The flag is cleared
                // only by RefreshListView or resetRefreshActive once the refresh finishes, or just
                // below if RefreshNews reports it could not start.
                if (!bRefreshActive) {
                    bRefreshActive = true;
                    if (!ProcessMessage.RefreshNews(main.this, progressBar, position, null, mRepoDB)) {
                        bRefreshActive = false;
                        return;
                    }
                    frag = (NewsTabsFragment) adapter.getPage(position);
                    // For the first tab the field ends up pointing at tab 1's fragment, matching
                    // RefreshListView, which also updates tab 1 when tab 0 is refreshed.
                    if (position == 0) {
                        frag = (NewsTabsFragment) adapter.getPage(1);
                    }
                }
            }
        });

        btn_back = childView.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                restoreNoMultiselect();
            }
        });

        btn_favorite = childView.findViewById(R.id.btn_favorite);
        btn_favorite.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                int pos = viewPager.getCurrentItem();
                frag = (NewsTabsFragment) adapter.getPage(pos);
                if (frag == null)
                    return;

                // getCantSelect returns the number of selected items; with zero selected, an
                // information dialog is shown and nothing is written.
                if (frag.getCantSelect() == 0) {
                    // Dialogs are shown only while the activity is not finishing, since a dialog
                    // needs a live window.
                    if (!isFinishing()) {

                        new SweetAlertDialog(main.this, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("Información")
                                .setContentText("No hay noticias seleccionadas")
                                .show();
                    }
                    return;

                }

                showProgressBar(true);
                // true marks the selection as favourites; a false result means nothing was marked,
                // so the progress bar is hidden and the same no-selection message is shown.
                if (!frag.markFavoritesOrForRead(true)) {
                    showProgressBar(false);
                    if (!isFinishing()) {

                        new SweetAlertDialog(main.this, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("Información")
                                .setContentText("No hay noticias seleccionadas")
                                .show();
                    }
                    return;
                }

                // The drawer counter is re-read from the database after marking rather than
                // incremented, so it matches the stored count of F-flagged news.
                int count = mRepoDB.ReadCountNewsFav("F");
                textFavorite.setText(String.valueOf(count));

                showProgressBar(false);
                if (!isFinishing()) {

                    new SweetAlertDialog(main.this, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText("Información")
                            .setContentText("Noticias agregadas a Favoritos")
                            .show();
                }

            }

        });

        btn_get_detail = childView.findViewById(R.id.btn_get_detail);
        btn_get_detail.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                int pos = viewPager.getCurrentItem();
                frag = (NewsTabsFragment) adapter.getPage(pos);
                if (frag == null)
                    return;

                if (frag.getCantSelect() == 0) {
                    if (!isFinishing()) {

                        new SweetAlertDialog(main.this, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("Información")
                                .setContentText("No hay noticias seleccionadas")
                                .show();
                    }
                    return;
                }
                // The fragment is given the shared progress bar so it can show progress itself
                // while it fetches details for the selected items.
                frag.getNewsDetails(progressBar);

            }
        });

        btn_delete = childView.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                posMulti = viewPager.getCurrentItem();
                frag = (NewsTabsFragment) adapter.getPage(posMulti);
                // A null fragment ends the click silently; an empty selection shows a dialog; only
                // a non-empty selection reaches the confirmation dialog.
                if (frag != null) {
                    if (frag.getCantSelect() == 0) {
                        if (!isFinishing()) {

                            new SweetAlertDialog(main.this, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText("Información")
                                    .setContentText("No hay noticias seleccionadas")
                                    .show();
                        }
                        return;

                    }
                } else
                    return;

                if (!isFinishing()) {

                    new SweetAlertDialog(main.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("¿Estás seguro?")
                            .setContentText(getText(R.string.warning_delete_news).toString())
                            .setCancelText("¡No, cancelar!")
                            .setConfirmText("¡Si, borrarlas!")
                            .showCancelButton(true)
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                }
                            }).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            showProgressBar(true);
                            // Runs only after the user confirms. A false result from deleteMarks
                            // means nothing was deleted, so the list is not refreshed.
                            if (!frag.deleteMarks()) {
                                showProgressBar(false);
                                new SweetAlertDialog(main.this, SweetAlertDialog.SUCCESS_TYPE)
                                        .setTitleText("Información")
                                        .setContentText("No hay noticias seleccionadas")
                                        .show();

                                return;
                            }
                            // Reloads the tab saved in posMulti (and tab 1 when it is tab 0),
                            // which also clears the refresh flag.
                            RefreshListView(posMulti);
                            showProgressBar(false);
                            new SweetAlertDialog(main.this, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText("Información")
                                    .setContentText("Se eliminaron las Noticias")
                                    .show();
                            sDialog.dismiss();
                        }
                    })
                            .show();

                }

            }

        });

        btn_porleer = childView.findViewById(R.id.btn_porleer);
        btn_porleer.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                int pos = viewPager.getCurrentItem();
                frag = (NewsTabsFragment) adapter.getPage(pos);
                if (frag == null)
                    return;

                if (frag.getCantSelect() == 0) {
                    if (!isFinishing()) {

                        new SweetAlertDialog(main.this, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("Información")
                                .setContentText("No hay noticias seleccionadas")
                                .show();
                    }
                    return;

                }

                showProgressBar(true);
                // false marks the selection as to-read instead of favourite; the same failure
                // handling as the favourite button applies.
                if (!frag.markFavoritesOrForRead(false)) {
                    showProgressBar(false);
                    if (!isFinishing()) {

                        new SweetAlertDialog(main.this, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("Información")
                                .setContentText("No hay noticias seleccionadas")
                                .show();
                    }
                    return;

                }

                // Counts R-flagged news for the to-read counter in the drawer header.
                int count = mRepoDB.ReadCountNewsFav("R");
                textNotification.setText(String.valueOf(count));
                showProgressBar(false);
                if (!isFinishing()) {

                    new SweetAlertDialog(main.this, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText("Información")
                            .setContentText("Noticias agregadas a Por Leer")
                            .show();
                }

            }

        });

        textSelect = childView.findViewById(R.id.textSelect);
        textSelect.setTypeface(mRobotoBold);
        btnSearch = childView.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                Intent go_search = new Intent(main.this, search.class);
                startActivity(go_search);
            }
        });

        // Publishes the agency map from the database to DataGlobal once, when the activity is
        // created.
        DataGlobal.setAgencyNames(mRepoDB.ReadTableAgencyForMap());


        View headerView = navView.getHeaderView(0);

        // Each of these fields is first given the title view to set its font and then reassigned
        // to the count view; only the count view is kept in the field and later receives counts.
        textFavorite = headerView.findViewById(R.id.textTitleFavorite);
        textFavorite.setTypeface(mRobotoMedium);
        textFavorite = headerView.findViewById(R.id.textFavorite);
        textFavorite.setTypeface(mRobotoBold);

        textNotification = headerView.findViewById(R.id.textTitleNotification);
        textNotification.setTypeface(mRobotoMedium);
        textNotification = headerView.findViewById(R.id.textNotification);
        textNotification.setTypeface(mRobotoBold);


        // Initial drawer counters: F counts favourites and R counts to-read items, the same flags
        // the toolbar buttons and onResume use.
        int count = mRepoDB.ReadCountNewsFav("F");
        textFavorite.setText(String.valueOf(count));
        int count2 = mRepoDB.ReadCountNewsFav("R");
        textNotification.setText(String.valueOf(count2));

        imgUser = headerView.findViewById(R.id.imageView);

        if (userinfoModel != null) {
            pic = userinfoModel.Pic;
            // The avatar is decoded only when a stored picture exists and is non-empty; otherwise
            // the layout's default image stays.
            if (pic != null && pic.length > 0) {
                Bitmap bmp = BitmapFactory.decodeByteArray(pic, 0, pic.length);
                imgUser.setImageBitmap(bmp);
            }
        }

        imageFace = findViewById(R.id.imageFace);
        imageFace.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // ACTION_VIEW with a web address lets the system choose a browser or a matching
                // app to open the page.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.facebook.com/examplenews"));
                startActivity(intent);
            }
        });

        imageInstagram  = findViewById(R.id.imageInstagram);
        imageInstagram.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.instagram.com/examplenews"));
                startActivity(intent);
            }
        });
        imageShare = findViewById(R.id.imageShare);
        imageShare.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Plain-text share intent; createChooser always shows the app picker with the
                // given title instead of using a default app.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Descarga la APP QBolá?!");
                intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=app.lorvivex");
                startActivity(Intent.createChooser(intent, "Compartir usando"));
            }
        });


        // Registers a static listener; on each sync event it builds a new ComService bound to this
        // activity and sends an eSyncAll command carrying the user id and the event type.
        ComService.setSyncResponseListener(new ComService.SyncResponseListener() {
            @Override
            public void onEvent(int type) {

                ComService mService = new ComService(main.this, progressBar, mRepoDB);
                int[] intArray = {userinfoModel.Id, type};
                mService.SendBackend(ComService.TypeCommand.eSyncAll, intArray, null);
            }
        });

    }

    /**
     * Builds the tab titles from the database: tab 0 is the fixed all-news tab, then one tab per
     * category that owns at least one of the user's subcategories, in the order those categories
     * first appear in the user's list. As a side effect it publishes to DataGlobal the maps from
     * tab to category, subcategory to tab, tab to subcategory list, and id to name.
     */
    private String[] tabs() {

        List<CategoryModel> _vec_category;
        _vec_category = mRepoDB.ReadTableCategory();

        List<SubcategoryModel> _vec_subcategory;
        // Only the subcategory list is read with true here; each entry supplies Id, Name and
        // CategoryId.
        _vec_subcategory = mRepoDB.ReadTableSubCategory(true);

        // Ids of the subcategories the user follows; their order decides the tab order.
        int[] _vec_subcategory_userArray = mRepoDB.ReadTableCategoryUser();

        List<String> _vec_tabs = new ArrayList<>();
        _vec_tabs.add("Todas");

        Map<Integer, String> _vec_subcategory_names = new HashMap<>();
        Map<Integer, String> _vec_category_names = new HashMap<>();
        _vec_category_names.put(0, "Todas");

        Map<Integer, Integer> _vec_category_tab = new HashMap<>();
        _vec_category_tab.put(0, 0);

        Map<Integer, Integer> _vec_subcategory_tab = new HashMap<>();

        List<Integer> _vec_category_tab_user = new ArrayList<>();

        Map<Integer, List<Integer>> _vec_tab_subcategory = new HashMap<>();
        List<Integer> _vec_subcategory_user = new ArrayList<>();

        // Next tab index to hand out; 0 is already the all-news tab.
        int tab = 1;

        // Example with user ids 5, 7, 9 where 5 and 9 belong to category A and 7 to category B: 5
        // opens tab 1 for A with list [5]; 7 opens tab 2 for B, stores [5] under key 1, and starts
        // [7]; 9 finds A at index 0 and joins key 1, giving [5, 9]; after the loop [7] is stored
        // under key 2.
        for (int index = 0; index < _vec_subcategory_userArray.length; index++) {
            for (int index2 = 0; index2 < _vec_subcategory.size(); index2++) {
                SubcategoryModel subcategory = _vec_subcategory.get(index2);
                if (subcategory.Id == _vec_subcategory_userArray[index]) {//Subcategory
                    _vec_subcategory_names.put(subcategory.Id, subcategory.Name);
                    // A first-seen category opens a new tab; before the new list begins, the list
                    // built for the previous new category is stored under that category's tab (tab
                    // - 2 once tab has been incremented).
                    if (!_vec_category_tab_user.contains(subcategory.CategoryId)) {
                        _vec_category_tab_user.add(subcategory.CategoryId);
                        _vec_subcategory_tab.put(subcategory.Id, tab++);
                        if (_vec_subcategory_user.size() > 0) {
                            _vec_tab_subcategory.put(tab - 2, _vec_subcategory_user);
                            _vec_subcategory_user = new ArrayList<>();//Inicialización
                        }
                        _vec_subcategory_user.add(subcategory.Id);

                    } else {
                        // A category already seen maps to its position in the category list plus
                        // one, skipping tab 0.
                        int tabUserTemp = _vec_category_tab_user.indexOf(subcategory.CategoryId) + 1;

                        _vec_subcategory_tab.put(subcategory.Id, tabUserTemp);
                        // If that category's list is already stored the id is added to it;
                        // otherwise the category is the newest one, whose list is still the open
                        // one, so the id goes there.
                        if (_vec_tab_subcategory.containsKey(tabUserTemp)) {
                            _vec_tab_subcategory.get(tabUserTemp).add(subcategory.Id);
                        } else {
                            _vec_subcategory_user.add(subcategory.Id);
                        }
                    }
                }
            }
        }
        // The last category's list is never stored inside the loop, so it is stored here under the
        // last tab handed out.
        if (_vec_subcategory_user.size() > 0) {
            _vec_tab_subcategory.put(tab - 1, _vec_subcategory_user);
        }

        DataGlobal.setTabSubcategory(_vec_tab_subcategory);

        List<Date> _vec_lastPubCloseList = new ArrayList<>();
        Date thirty_days_ago = new Date();
        // 86400 seconds times 1000 ms times 30 days is 2,592,000,000 ms, above the int maximum;
        // the long cast makes the whole product long so it does not overflow.
        thirty_days_ago.setTime(thirty_days_ago.getTime() - ((long) 86400 * 1000 * 30));
        // One entry per tab: this one is for tab 0 and the loop below adds one for each category
        // tab, all set to the same time thirty days ago.
        _vec_lastPubCloseList.add(thirty_days_ago);


        DataGlobal.setSubcategoryTab(_vec_subcategory_tab);

        // Tab numbering restarts at 1 so the category names and ids line up with the tab indexes
        // given out above.
        tab = 1;

        for (int index = 0; index < _vec_category_tab_user.size(); index++) {
            _vec_lastPubCloseList.add(thirty_days_ago);
            for (int index2 = 0; index2 < _vec_category.size(); index2++) {
                CategoryModel category = _vec_category.get(index2);
                // A category id missing from the category table adds no tab and no name, though
                // its date entry was already added.
                if (category.Id == _vec_category_tab_user.get(index)) {

                    _vec_tabs.add(category.Name);
                    _vec_category_names.put(tab, category.Name);
                    _vec_category_tab.put(tab++, category.Id);
                }
            }
        }

        DataGlobal.setSubcategoryNames(_vec_subcategory_names);
        DataGlobal.setCategoryNames(_vec_category_names);
        DataGlobal.setCategoryTab(_vec_category_tab);
        DataGlobal.setLastPubCloseList(_vec_lastPubCloseList);
        // Runs after the lookup maps are set, last in the method.
        DataGlobal.ReadDateNews();

        return _vec_tabs.toArray(new String[_vec_tabs.size()]);
    }


    /**
     * Sets every tab title to the regular font and then the title at position to bold; a position
     * outside the range leaves all titles regular.
     */
    private void changeTabsTitleTypeFace(LinearLayout child, int position) {

        for (int j = 0; j < child.getChildCount(); j++) {

            TextView tvTabTitle = (TextView) child.getChildAt(j);

            tvTabTitle.setTypeface(mRobotoRegular);
            if (j == position) {
                tvTabTitle.setTypeface(mRobotoBold);
            }
        }
    }

    /**
     * Called with the number of selected items to show in the multi-select toolbar.
     */
    public void RefreshSelect(int cantselect) {
        textSelect.setText(String.valueOf(cantselect));
    }
    /**
     * Reloads the fragment at position and, for tab 0, also tab 1 when its fragment exists; it
     * always clears the refresh guard unless the fragment at position is missing, in which case it
     * returns before that.
     */
    public void RefreshListView(int position) {
        frag = (NewsTabsFragment) adapter.getPage(position);

        if (frag == null)
            return;

        frag.UpdateAdapter(position);

        if (position == 0) {
            frag = (NewsTabsFragment) adapter.getPage(1);
            if (frag != null)
                frag.UpdateAdapter(1);
        }
        bRefreshActive = false;
    }


    /**
     * Saves a downloaded picture: number 1 goes into the news record's Pic1 and updates the
     * visible item, numbers 2 to 6 go into the separate pictures record, created when missing.
     * Nothing is saved if the fragment at position does not exist.
     */
    public void RefreshItemListView(int position, downParams params, byte[] pic) {

        frag = (NewsTabsFragment) adapter.getPage(position);
        if (frag == null)
            return;

        if (params.getPicNumber() == 1) {
            // Assumes the news record exists; the result is used without a null check.
            NewsModel record = mRepoDB.ReadRecordNews(params.getId());
            record.Pic1 = pic;
            mRepoDB.UpdateTableNews(record);

            frag.UpdateItem(params.getId(), pic);
        } else {
            PicsEntityModel record = mRepoDB.ReadTablePicsEntity(params.getId());
            if (record == null) {
                record = new PicsEntityModel();
                record.NewsId = params.getId();
            }

            // Numbers other than 2 to 6 leave the record's pictures unchanged, though the record
            // is still written below.
            switch (params.getPicNumber()) {
                case 2:
                    record.Pic2 = pic;
                    break;
                case 3:
                    record.Pic3 = pic;
                    break;
                case 4:
                    record.Pic4 = pic;
                    break;
                case 5:
                    record.Pic5 = pic;
                    break;
                case 6:
                    record.Pic6 = pic;
                    break;
            }

            mRepoDB.UpdateTablePicsEntity(record);
        }
    }

    /**
     * Lets code outside this activity clear the refresh guard without reloading a list.
     */
    public void resetRefreshActive() {
        bRefreshActive = false;
    }

    /**
     * Safe to call before the bar is found in onCreate; with a null bar it does nothing. Hiding
     * uses GONE so the bar takes no space.
     */
    public void showProgressBar(boolean bshow) {
        if (progressBar == null)
            return;

        if (bshow)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.GONE);

    }

    public RepoDB getRepoDB() {

        return mRepoDB;
    }


    /**
     * Wraps the menu title in spans for colour and typeface across its full length; the typeface
     * span is inclusive at both ends.
     */
    private void applyFontToMenuItem(MenuItem mi, Typeface font, int color) {
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new ForegroundColorSpan(color), 0, mNewTitle.length(), 0);
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    /**
     * true switches the toolbar to selection mode: action buttons and the counter shown, counter
     * reset to 0, drawer icon removed, refresh and search hidden. false reverses each of these and
     * puts back the menu icon and the toggle's hamburger drawable.
     */
    public void multiselectToolbar(boolean bshow) {


        if (bshow) {
            Drawable d = AppCompatResources.getDrawable(this, R.drawable.ic_status_bar_multi);
            toolbar.setBackground(d);

            toolbar.setNavigationIcon(null);
            btn_back.setVisibility(View.VISIBLE);
            btn_favorite.setVisibility(View.VISIBLE);
            btn_get_detail.setVisibility(View.VISIBLE);
            btn_delete.setVisibility(View.VISIBLE);
            btn_porleer.setVisibility(View.VISIBLE);
            textSelect.setVisibility(View.VISIBLE);
            textSelect.setText("0");
            btnRefresh.setVisibility(View.GONE);
            btnSearch.setVisibility(View.GONE);

        } else {


            Drawable d = AppCompatResources.getDrawable(this, R.drawable.ic_status_bar);
            toolbar.setBackground(d);
            // The navigation icon is rebuilt here because selection mode cleared it with null.
            MaterialMenuDrawable materialMenu = new MaterialMenuDrawable(this, Color.rgb(60, 34, 214), MaterialMenuDrawable.Stroke.THIN);
            toolbar.setNavigationIcon(materialMenu);
            toggle.setDrawerArrowDrawable(new HamburgerDrawable(this));
            btn_back.setVisibility(View.GONE);
            btn_favorite.setVisibility(View.GONE);
            btn_get_detail.setVisibility(View.GONE);
            btn_delete.setVisibility(View.GONE);
            btn_porleer.setVisibility(View.GONE);
            textSelect.setVisibility(View.GONE);
            btnRefresh.setVisibility(View.VISIBLE);
            btnSearch.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The toolbar is reset before the fragment lookup, so it leaves selection mode even when the
     * current page has no fragment.
     */
    private void restoreNoMultiselect() {

        int position = viewPager.getCurrentItem();

        multiselectToolbar(false);

        frag = (NewsTabsFragment) adapter.getPage(position);
        if (frag == null)
            return;

        frag.restoreNoMultiselect();

    }


    /**
     * Stores an agency picture, creating the record with the given id when none exists; getNew is
     * passed through to the update.
     */
    public void saveAgencyPic(downAgencyParams params, byte[] pic) {

        AgencyPicModel agencyPic = mRepoDB.ReadRecordAgencyPic(params.getId());
        if (agencyPic == null) {
            agencyPic = new AgencyPicModel();
            agencyPic.Id = params.getId();
        }
        agencyPic.Pic = pic;
        mRepoDB.UpdateTableAgencyPic(agencyPic, params.getNew());
    }


    /**
     * Every menu item is handled by UpdateMenu, then the drawer closes; returning true shows the
     * item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        UpdateMenu(item, true);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * bClick is not read in the method. Login and register finish this activity after starting
     * theirs and pass FromMain; favourites and to-read open the profile screen with FavRead 1 or
     * 2.
     */
    private void UpdateMenu(MenuItem item, boolean bClick) {

        switch (item.getItemId()) {

            case R.id.nav_login:
            {
                Intent intent = new Intent(this, login.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("FromMain", true);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
            break;

            case R.id.nav_register:
            {
                Intent intent = new Intent(this, register.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("FromMain", true);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
            break;

            case R.id.nav_favoritos:
            {
                Intent intent = new Intent(this, profile.class);
                Bundle bundle = new Bundle();
                bundle.putInt("FavRead", 1);
                intent.putExtras(bundle);
                startActivity(intent);

            }
            break;


            case R.id.nav_porleer:
            {
                Intent intent = new Intent(this, profile.class);
                Bundle bundle = new Bundle();
                bundle.putInt("FavRead", 2);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            break;

            case R.id.nav_ajuste:
                startActivity(new Intent(this, config.class));
                break;

            case R.id.nav_atencionuser:
                startActivity(new Intent(this, chat.class));
                break;

            case R.id.nav_editarperfil:
                startActivity(new Intent(this, editprofile.class));
                break;

            case R.id.nav_ayuda:

                // Reads the help text asset line by line; readLine drops line breaks, so the lines
                // are joined without separators. On a read error the text is whatever was read so
                // far, possibly empty, and the dialog still opens.
                StringBuffer datax = new StringBuffer();
                try (InputStream is = getAssets().open("ayuda.txt");
                     BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                    String line = null;


                    while ((line = reader.readLine()) != null) {
                        datax.append(line);

                    }
                } catch (IOException e) {
                    // Error occurred when opening the asset file for reading.
                    e.printStackTrace();
                }

                TerminosDialog helpDialog = new TerminosDialog(this);

                helpDialog.setTerminosText(datax.toString()).setTitleText("INFO & AYUDA").show();
                break;

            case R.id.nav_acerca:
                startActivity(new Intent(this, about.class));
                break;

            case R.id.nav_eval:

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=app.lorvivex"));
                // Opens the store listing in a new task, clearing activities above it if already
                // present, without a transition animation.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        |       Intent.FLAG_ACTIVITY_CLEAR_TOP
                        |       Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                break;



        }
    }

    /**
     * True only within two seconds after a first back press.
     */
    private boolean doubleBackToExitPressedOnce = false;
    @Override
    public void onBackPressed() {

        // The second press within the window runs the normal back behaviour, which closes this
        // activity.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Pulse otra vez para salir de QBolá?!", Toast.LENGTH_SHORT).show();

        // After 2000 ms the flag clears, so a later press starts the cycle again with a new toast.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Reloads the drawer counters and avatar on each return, since other screens can change
     * favourites, the to-read list and the profile.
     */
    @Override
    public void onResume() {
        super.onResume();

        int count = mRepoDB.ReadCountNewsFav("F");
        textFavorite.setText(String.valueOf(count));
        int count2 = mRepoDB.ReadCountNewsFav("R");
        textNotification.setText(String.valueOf(count2));


        // Takes the user from DataGlobal, not from the database as onCreate does; a null result
        // leaves the current avatar in place.
        userinfoModel = DataGlobal.getUserinfoModel();

        if (userinfoModel != null) {
            pic = userinfoModel.Pic;
            if (pic != null && pic.length > 0) {
                Bitmap bmp = BitmapFactory.decodeByteArray(pic, 0, pic.length);
                imgUser.setImageBitmap(bmp);
            }
        }
        // Reloads the last selected tab and hides any progress bar left visible.
        RefreshListView(lastPosition);
        showProgressBar(false);
    }
}
