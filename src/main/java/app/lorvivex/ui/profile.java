/*
 * Shows the stored user photo, counts of news entries with codes "F" and "R", and a list that
 * switches between two sets chosen by bFavActive. onCreate takes the shared repository or creates
 * one, wires the two tab controls, back and edit-profile buttons, and picks the first tab from the
 * "FavRead" extra. setButtonFav restyles the tabs and reloads the list from the repository.
 * onResume repeats the photo, count and list load, so changes made on the edit or detail screens
 * appear when the user returns.
 */
package app.lorvivex.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.lorvivex.R;
import app.lorvivex.adapters.NewsAdapter;
import app.lorvivex.model.NewsModel;
import app.lorvivex.model.UserinfoModel;
import app.lorvivex.tables.RepoDB;
import app.lorvivex.tools.DataGlobal;
import app.lorvivex.tools.OnSingleClickListener;
import app.lorvivex.tools.ProcessMessage;

import java.util.List;

public class profile extends AppCompatActivity {

    private List<NewsModel> newsModelList;
    private NewsAdapter adapter;

    private Typeface mRobotoBold;
    private Typeface mRobotoMedium;

    private TextView textTitleFavorite;
    private TextView textTitleNotification;
    private ImageView imageBtnFavorite;
    private ImageView imageBtnNotification;

    private TextView textFavorite;
    private TextView textNotification;
    private ImageView imgUser;
    private ListView mListView;

    private RepoDB mRepoDB = null;
    /**
     * True selects the first tab and list; it is passed to ReadNewsFavList and decides the
     * NewsType sent on item clicks.
     */
    private boolean bFavActive = true;
    private UserinfoModel userinfoModel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProcessMessage.adjustFontScale(getResources().getConfiguration(), this);
        setContentView(R.layout.activity_profile);

        ProcessMessage.ChangeColorStatusBar(this);
        ProcessMessage.transparentStatusAndNavigation(this);

        // Reuses the global repository and points it at this activity; a new one is made only when
        // none exists yet.
        mRepoDB = DataGlobal.getRepository();
        if(mRepoDB == null)
            mRepoDB = new RepoDB(this);
        else
            mRepoDB.setContext(this);

        if (mRepoDB.ReadTableUserInfo() > 0)
            userinfoModel = mRepoDB.getUserinfoModel();
        else
            userinfoModel = null;

        mRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Medium.ttf");
        mRobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");

        TextView textTitle = findViewById(R.id.textTitle);
        textTitle.setTypeface(mRobotoBold);

        textFavorite = findViewById(R.id.textFavorite);
        textFavorite.setTypeface(mRobotoBold);

        textNotification = findViewById(R.id.textNotification);
        textNotification.setTypeface(mRobotoBold);

        textTitleFavorite = findViewById(R.id.textTitleFavorite);
        textTitleFavorite.setTypeface(mRobotoMedium);

        textTitleNotification = findViewById(R.id.textTitleNotification);
        textTitleNotification.setTypeface(mRobotoMedium);

        imageBtnFavorite = findViewById(R.id.imageBtnFavorite);
        imageBtnNotification = findViewById(R.id.imageBtnNotification);

        // Clicking the already active tab does nothing, so the list is reloaded only when the tab
        // actually changes.
        final OnSingleClickListener onFavoriteListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if(bFavActive)
                    return;
                bFavActive = true;
                setButtonFav();
            }
        };

        imageBtnFavorite.setOnClickListener(onFavoriteListener);
        textTitleFavorite.setOnClickListener(onFavoriteListener);

        final OnSingleClickListener onNotificationListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if(!bFavActive)
                    return;
                bFavActive = false;
                setButtonFav();
            }
        };

        imageBtnNotification.setOnClickListener(onNotificationListener);
        textTitleNotification.setOnClickListener(onNotificationListener);

        imgUser = findViewById(R.id.imageUser);
        // The photo is decoded only when a user row exists and its picture bytes are non-empty;
        // otherwise the layout's default image stays.
        if ((userinfoModel != null) && (userinfoModel.Pic != null) && (userinfoModel.Pic.length > 0)) {
            Bitmap bitmapPhoto = BitmapFactory.decodeByteArray(userinfoModel.Pic,
                    0, userinfoModel.Pic.length);

            imgUser.setImageBitmap(bitmapPhoto);
        }

        // Counts come from the repository and are refreshed again in onResume.
        textFavorite.setText(String.valueOf(mRepoDB.ReadCountNewsFav("F")));

        textNotification.setText(String.valueOf(mRepoDB.ReadCountNewsFav("R")));

        final OnSingleClickListener onBackListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        };
        AppCompatImageButton btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(onBackListener);
        Button btn_back_extra = findViewById(R.id.btn_back_extra);
        btn_back_extra.setOnClickListener(onBackListener);

        final OnSingleClickListener onEditProfileListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(profile.this, editprofile.class);
                startActivity(intent);
            }
        };
        AppCompatImageButton btn_editprofile = findViewById(R.id.btn_editprofile);
        btn_editprofile.setOnClickListener(onEditProfileListener);
        Button btn_editprofile_extra = findViewById(R.id.btn_editprofile_extra);
        btn_editprofile_extra.setOnClickListener(onEditProfileListener);

        mListView = findViewById(R.id.listNewsFav);

        Bundle extras = getIntent().getExtras();
        // The intent must carry extras, since getExtras() is used without a null check. A
        // "FavRead" value of 1 opens the first tab, and any other value or a missing key opens the
        // second.
        bFavActive = extras.getInt("FavRead") == 1;

        setButtonFav();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle b = new Bundle();
                // The item is looked up by position in the adapter's current list, which
                // setButtonFav replaces on each tab switch.
                NewsModel newsModel = adapter.getItem(position);
                b.putInt("NewsId", newsModel.NewsId);
                b.putInt("Category", 0);
                // Category 0 and NewsType 1 or 2 tell newsdetail which set the item came from,
                // following the active tab.
                b.putInt("NewsType", (bFavActive ? 1 : 2));
                Intent intent = new Intent(parent.getContext(), newsdetail.class);
                intent.putExtras(b);
                startActivity(intent);
            }
        });
    }

    /**
     * Colours the active tab text white and the other grey, and swaps the left and right button
     * drawables to match. It then reloads the list sorted by timestamp, newest first, for the
     * active set.
     */
    private void setButtonFav() {
        if(bFavActive) {
            textTitleFavorite.setTextColor(Color.parseColor("#FFFFFF"));
            textTitleNotification.setTextColor(Color.parseColor("#868589"));
            Drawable drawableLeft = AppCompatResources.getDrawable(this,
                    R.drawable.button_profile_left);
            imageBtnFavorite.setImageDrawable(drawableLeft);
            Drawable drawableRight = AppCompatResources.getDrawable(this,
                    R.drawable.button_profile_disabled_right);
            imageBtnNotification.setImageDrawable(drawableRight);
        }
        else {
            textTitleFavorite.setTextColor(Color.parseColor("#868589"));
            textTitleNotification.setTextColor(Color.parseColor("#FFFFFF"));
            Drawable drawableLeft = AppCompatResources.getDrawable(this,
                    R.drawable.button_profile_disabled_left);
            imageBtnFavorite.setImageDrawable(drawableLeft);
            Drawable drawableRight = AppCompatResources.getDrawable(this,
                    R.drawable.button_profile_right);
            imageBtnNotification.setImageDrawable(drawableRight);
        }

        newsModelList = mRepoDB.ReadNewsFavList("timestamp", "DESC", null, null,
                bFavActive);
        // On a null result the adapter keeps its previous list, so the tabs can change while the
        // rows stay the same.
        if (newsModelList == null)
            return;

        // The adapter is created once and reused; later calls only swap its list before it is set
        // on the ListView again.
        if (adapter == null) {
            adapter = new NewsAdapter(this, newsModelList, false, mRepoDB);
        }
        else
            adapter.setList(newsModelList);

        mListView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // the photo may have changed on the edit screen
        if (mRepoDB.ReadTableUserInfo() > 0) {
            userinfoModel = mRepoDB.getUserinfoModel();
            if ((userinfoModel.Pic != null) && (userinfoModel.Pic.length > 0))
                imgUser.setImageBitmap(BitmapFactory.decodeByteArray(userinfoModel.Pic, 0, userinfoModel.Pic.length));
        }

        textFavorite.setText(String.valueOf(mRepoDB.ReadCountNewsFav("F")));

        textNotification.setText(String.valueOf(mRepoDB.ReadCountNewsFav("R")));
        setButtonFav();
    }
}
