/*
 * Searches the locally stored news for the typed text when Enter is pressed, then either lists the
 * matches with the highest NewsId first or shows an empty-result panel. It reuses the RepoDB held
 * by DataGlobal and rebinds it to this activity, or creates one when none is held. The adapter is
 * rebuilt on every search that finds rows, and tapping a row opens newsdetail for that item's
 * NewsId.
 */
package app.lorvivex.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.lorvivex.R;
import app.lorvivex.adapters.NewsAdapter;
import app.lorvivex.model.NewsModel;
import app.lorvivex.tables.RepoDB;
import app.lorvivex.tools.DataGlobal;
import app.lorvivex.tools.OnSingleClickListener;
import app.lorvivex.tools.ProcessMessage;

import java.util.List;

public class search extends AppCompatActivity {

    private ListView mListView;
    private EditText editSearch;
    private Typeface mRobotoRegular;
    private Typeface mRobotoBold;
    private List<NewsModel> newsModelList = null;
    private RepoDB mRepoDB = null;
    private NewsAdapter adapter = null;
    private RelativeLayout relativeNewsFrag;
    private RelativeLayout relativeSearchNone;
    private ImageView imageViewClose = null;
    private AdapterView.OnItemClickListener onItemClickListener = null;
    private InputMethodManager imm;
    /**
     * Query last read when Enter was pressed.
     */
    private String textSearch = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProcessMessage.adjustFontScale(getResources().getConfiguration(), this);
        setContentView(R.layout.activity_search);
        ProcessMessage.ChangeColorStatusBar(this);
        ProcessMessage.transparentStatusAndNavigation(this);

        mRobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");
        mRobotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");

        // Reuses the shared repository when one exists and points it at this activity's context;
        // otherwise opens a new one.
        mRepoDB = DataGlobal.getRepository();

        if (mRepoDB == null) {
            mRepoDB = new RepoDB(this);
        } else {
            mRepoDB.setContext(this);
        }

        TextView textSearchN1 = findViewById(R.id.textSearchN1);
        textSearchN1.setTypeface(mRobotoRegular);
        TextView textSearchN2 = findViewById(R.id.textSearchN2);
        textSearchN2.setTypeface(mRobotoBold);

        mListView = findViewById(R.id.listNewsSearch);

        editSearch = findViewById(R.id.editSearch);
        editSearch.setTypeface(mRobotoRegular);

        //Botones de atrás
        AppCompatImageView btn_back = findViewById(R.id.btn_back);
        Button btn_back_extra = findViewById(R.id.btn_back_extra);

        // Both back controls only close this screen, returning to whatever launched it.
        OnSingleClickListener backListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        };

        btn_back.setOnClickListener(backListener);
        btn_back_extra.setOnClickListener(backListener);


        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Fires for both key-down and key-up events; returning false lets the EditText still
        // handle the key itself.
        editSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Toggles the soft keyboard on each key event.
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    textSearch = editSearch.getText().toString();
                    // An empty query shows the no-results panel without touching the database.
                    if (textSearch.length() == 0) {
                        relativeSearchNone.setVisibility(View.VISIBLE);
                        relativeNewsFrag.setVisibility(View.GONE);
                        return false;
                    } else {
                        // Reads news filtered by the query and ordered by NewsId descending; null
                        // or an empty list is treated as no results.
                        newsModelList = mRepoDB.ReadNewsList("NewsId", "DESC", null, textSearch);
                        if (newsModelList == null || newsModelList.size() == 0) {
                            relativeSearchNone.setVisibility(View.VISIBLE);
                            relativeNewsFrag.setVisibility(View.GONE);
                        } else {
                            // A fresh adapter for each search replaces the previous list.
                            adapter = new NewsAdapter(getApplicationContext(), newsModelList, true, mRepoDB);
                            mListView.setAdapter(adapter);

                            relativeSearchNone.setVisibility(View.GONE);
                            relativeNewsFrag.setVisibility(View.VISIBLE);
                        }
                    }
                    // Hides the keyboard again after the search.
                    if (imm != null) {
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                }
                return false;
            }
        });

        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    ProcessMessage.hideSoftKeyboard(search.this, v);
                }
            }
        };

        editSearch.setOnFocusChangeListener(onFocusChangeListener);

        imageViewClose = findViewById(R.id.imageViewClose);
        imageViewClose.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                editSearch.setText("");
            }
        });


        // Looked up after the key listener is attached; that listener only runs after onCreate has
        // finished, so these views are set by then.
        relativeNewsFrag = findViewById(R.id.relativeNewsFrag);
        relativeSearchNone = findViewById(R.id.relativeSearchNone);

        // adapter is set only after a search that found rows, and only then does the list have
        // rows to tap.
        onItemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // Abre el detalle de la noticia pulsada
                Bundle bundle = new Bundle();
                // The detail screen receives the tapped item's NewsId together with Category 0.
                bundle.putInt("NewsId", adapter.getItem(position).NewsId);
                bundle.putInt("Category", 0);
                Intent intent = new Intent(adapterView.getContext(), newsdetail.class);
                intent.putExtras(bundle);
                startActivity(intent);

            }
        };

        mListView.setOnItemClickListener(onItemClickListener);

    }

}
