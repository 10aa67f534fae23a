/*
 * Lets the user switch subcategories on and off, grouped under their active categories, in a list
 * built once in onCreate from RepoDB and, when present, from a selection saved in
 * SharedPreferences. Each subcategory tap goes through ImageClick to showImage, which flips the
 * flag in the shared CategCfgModel list, keeps at least one subcategory selected and marks the
 * screen as modified. With the "Save" extra false, the next button writes the choice straight into
 * RepoDB and opens wizardconfig2. With it true, the choice is kept only as a "categorys"
 * preference string. Leaving with back stores that string first and, without "Save", clears it and
 * opens wizardconfig5.
 */
package app.lorvivex.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.lorvivex.R;
import app.lorvivex.model.CategCfgModel;
import app.lorvivex.model.CategoryModel;
import app.lorvivex.model.SubcategoryModel;
import app.lorvivex.tables.RepoDB;
import app.lorvivex.tools.OnSingleClickListener;
import app.lorvivex.tools.ProcessMessage;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class wizardconfig extends AppCompatActivity {

    public static final String MYPREFS = "mySharedPreferences";

    private ListView mListView;
    /**
     * Ids of the subcategories the user already has. Filled from RepoDB, then replaced by the
     * "add" ids of a stored "categorys" string; SearchCategory reads it only when save is true.
     */
    private int[] subCategUser = null;
    private RepoDB mRepoDB = null;
    private CategoArrayAdapter adapter;
    private Typeface mRobotoBlack;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    private Typeface mRobotoBold, mRobotoMedium, mRobotoRegular;
    private List<CategCfgModel> mCategCfgModelList;
    private TextView textTitle1, textTitle2;
    private View subcatView = null;
    /**
     * Copied from the "Save" intent extra. It chooses where the selection ends up: the "categorys"
     * preference when true, RepoDB tables when false.
     */
    private boolean save = false;
    /**
     * Running count of selected subcategories across all categories. onCreate sets it and
     * showImage keeps it in step, so showImage can refuse to clear the last one.
     */
    private int cantActive = 0;
    /**
     * Set by the first subcategory tap. proccessBack writes nothing until it is true.
     */
    private boolean bModify = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProcessMessage.adjustFontScale( getResources().getConfiguration(),this);
        setContentView(R.layout.activity_wizardconfig);

        ProcessMessage.ChangeColorStatusBar(this);
        ProcessMessage.transparentStatusAndNavigation(this);

        settings = getApplicationContext().getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);

        mRobotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        mRobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");
        mRobotoBlack = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Black.ttf");
        mRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Medium.ttf");


        Bundle extras = getIntent().getExtras();
        if (extras != null)
            save = extras.getBoolean("Save");

        TextView textTitle = (TextView) findViewById(R.id.textStatus);
        textTitle.setTypeface(mRobotoBold);


        // One handler serves both back buttons, and its steps match onBackPressed. The selection
        // is stored first, and without "Save" the stored string is removed again before
        // wizardconfig5 opens.
        OnSingleClickListener onSingleClickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                proccessBack();
                if (!save) {
                    editor = settings.edit();
                    editor.remove("categorys");
                    editor.apply();

                    Intent intent1 = new Intent(wizardconfig.this, wizardconfig5.class);
                    startActivity(intent1);
                }
                finish();

            }
        };

        AppCompatImageButton btn_back = (AppCompatImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(onSingleClickListener);


        Button btn_back_extra = (Button) findViewById(R.id.btn_back_extra);
        btn_back_extra.setOnClickListener(onSingleClickListener);


        mListView = (ListView) findViewById(R.id.listCatego);
        if (mRepoDB == null)
            mRepoDB = new RepoDB(this);

        // Starting selection from the database. A non-empty preference string below takes its
        // place.
        subCategUser = mRepoDB.ReadTableCategoryUser();

        String categorys = settings.getString("categorys", "");
        if (categorys.length() > 0) {
            // Reads the layout that proccessBack and the next button write. For
            // "add;2;5;9;del;1;3;" the split gives add, 2, 5, 9, del, 1, 3, so the count 2 comes
            // from index 1 and the ids 5 and 9 from indices 2 and 3. The "del" part is ignored.
            String[] retVal = categorys.split(";");
            int cont = Integer.valueOf(retVal[1]);

            subCategUser = new int[cont];

            for (int i = 0; i < cont; i++) {
                subCategUser[i] = Integer.valueOf(retVal[i + 2]);
            }

        }


        List<CategoryModel> list = mRepoDB.ReadTableCategory();
        // A null category list ends onCreate before any adapter is set, so the screen shows only
        // the error dialog.
        if (list == null) {

            if (!isFinishing()) {
                new SweetAlertDialog(wizardconfig.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Error")
                        .setContentText("Ocurrio un error inesperado\nPor favor reinstale la App")
                        .show();
            }
            return;
        }

        // Entries with Id 0 are not categories. getView draws the one at position 0 as the title
        // row and any other as the next-button row, and the save loops skip every Id 0 entry.
        mCategCfgModelList = new ArrayList<>();
        CategCfgModel categCfgModel = new CategCfgModel();
        categCfgModel.Id = 0;
        categCfgModel.Name = "Siguiente";
        mCategCfgModelList.add(categCfgModel);


        for (int i = 0; i < list.size(); i++) {

            CategoryModel categoryModel = list.get(i);

            List<SubcategoryModel> subcategoryModelList = mRepoDB.ReadTableSubCategory(categoryModel.Id);
            SubcategoryModel subcategoryModel;

            // Inactive categories and categories with no subcategory list are left out, so every
            // entry with a non-zero Id has three parallel arrays of the same length.
            if ((categoryModel.IsActive != 0) && (subcategoryModelList != null)) {

                categCfgModel = new CategCfgModel();
                categCfgModel.Id = categoryModel.Id;
                categCfgModel.Name = categoryModel.Name;
                categCfgModel.IsActive = new boolean[subcategoryModelList.size()];
                categCfgModel.Subcategorys = new String[subcategoryModelList.size()];
                categCfgModel.Subcat_Id = new int[subcategoryModelList.size()];

                for (int j = 0; j < subcategoryModelList.size(); j++) {
                    subcategoryModel = subcategoryModelList.get(j);
                    categCfgModel.Subcategorys[j] = subcategoryModel.Name;
                    // In save mode the flag comes from subCategUser, which may hold a pending
                    // preference selection. Otherwise it comes from RepoDB.
                    if (save)
                        categCfgModel.IsActive[j] = SearchCategory(subcategoryModel.Id);
                    else
                        categCfgModel.IsActive[j] = mRepoDB.SearchCategory(subcategoryModel.Id);


                    if (categCfgModel.IsActive[j])
                        cantActive++;
                    categCfgModel.Subcat_Id[j] = subcategoryModel.Id;
                }
                mCategCfgModelList.add(categCfgModel);
            }
        }

        // The trailing next-button entry is added only without "Save". In save mode the last row
        // is a category.
        if (!save) {
            categCfgModel = new CategCfgModel();
            categCfgModel.Id = 0;
            categCfgModel.Name = "Siguiente";
            mCategCfgModelList.add(categCfgModel);
        }

        if (adapter == null)
            adapter = new CategoArrayAdapter(getApplicationContext(), mCategCfgModelList);

        mListView.setAdapter(adapter);

    }

    /**
     * Linear search of subCategUser for the id. It returns false when the id is not there.
     */
    private boolean SearchCategory(int id) {

        for (int i = 0; i < subCategUser.length; i++) {
            if (subCategUser[i] == id) {
                return true;
            }
        }

        return false;
    }

    public void setModify() {
        bModify = true;
    }

    /**
     * Toggles subcategory pos of list entry current, updates cantActive and redraws its button and
     * check mark. poslist is not read.
     */
    public void showImage(int current, int pos, int poslist, ImageButton mImageButton, AppCompatImageView mImageView) {

        boolean bActive = adapter.getItem(current).IsActive[pos];
        if (bActive) {
            bActive = false;
            cantActive--;
        } else {
            bActive = true;
            cantActive++;
        }

        // At least one subcategory must stay selected
        if (cantActive == 0) {
            bActive = true;
            cantActive = 1;
        }
        adapter.getItem(current).IsActive[pos] = bActive;

        // Active shows the pressed background and the check mark. Inactive shows the disabled
        // background and hides the mark.
        mImageButton.setBackground(bActive ? AppCompatResources.getDrawable(this, R.drawable.button_config_pressed) : AppCompatResources.getDrawable(this, R.drawable.button_config_disable));
        mImageView.setVisibility(bActive ? View.VISIBLE : View.GONE);


    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first. The preference write, the wizardconfig5 launch and
        // finish follow in the same call.
        super.onBackPressed();

        proccessBack();

        if (!save) {
            editor = settings.edit();
            editor.remove("categorys");
            editor.apply();

            Intent intent1 = new Intent(this, wizardconfig5.class);
            startActivity(intent1);
        }
        finish();

    }

    // Stores the selection as "add;<count>;<ids>;del;<count>;<ids>;"
    private void proccessBack() {

        // Without a tap since onCreate, any earlier "categorys" value is left as it was.
        if (!bModify)
            return;

        if (adapter == null)
            return;

        // Walks every list entry. Id 0 rows are skipped.
        int cont = adapter.getCount();
        int cant1 = 0, cant2 = 0;
        String cad1 = "", cad2 = "";

        for (int i = 0; i < cont; i++) {
            CategCfgModel activeModel = adapter.getItem(i);
            if (activeModel.Id != 0) {

                for (int j = 0; j < activeModel.IsActive.length; j++) {
                    if (activeModel.IsActive[j]) {
                        // Without "Save" only cant1 grows, so the string becomes "add;<n>;del;0;"
                        // with no ids, and both callers remove it right after.
                        if (save)
                            cad1 += String.valueOf(activeModel.Subcat_Id[j]) + ";";
                        cant1++;
                    } else {
                        if (save) {
                            cad2 += String.valueOf(activeModel.Subcat_Id[j]) + ";";
                            cant2++;
                        }
                    }
                }

            }
        }

        editor = settings.edit();
        String data = "add;" + String.valueOf(cant1) + ";" + cad1 + "del;" + String.valueOf(cant2) + ";" + cad2;
        editor.putString("categorys", data);
        editor.apply();

    }

    /**
     * Builds each row from the shared CategCfgModel list. The Id and position of an entry choose
     * between the title, category and button layouts.
     */
    public class CategoArrayAdapter extends ArrayAdapter<CategCfgModel> {

        private final Context context;
        private List<ImageButton> button;
        private List<AppCompatImageView> lstCheckMark;

        public CategoArrayAdapter(Context context, List<CategCfgModel> list_objects) {
            super(context, -1, list_objects);
            this.context = context;
            button = new ArrayList<>();
            lstCheckMark = new ArrayList<>();
        }

        public ImageButton getButton(int pos) {
            return button.get(pos);
        }

        public AppCompatImageView getCheckMark(int pos) {
            return lstCheckMark.get(pos);
        }

        /**
         * Every row reports id 0. Rows are located by position, not by this id.
         */
        @Override
        public long getItemId(int i) {
            return 0;
        }


        /**
         * convertView is ignored, so every call inflates a new row and new subcategory views.
         * Their look comes again from the IsActive flags, which hold the state.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            CategCfgModel mCategCfgModel = getItem(position);
            View row = null;

            int id = mCategCfgModel.Id;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (id > 0) {
                row = inflater.inflate(R.layout.fragment_wzd_config, parent, false);

                TextView textTitleCatego = (TextView) row.findViewById(R.id.textTitleCatego);
                textTitleCatego.setText(mCategCfgModel.Name);
                textTitleCatego.setTypeface(mRobotoBlack);


                AppCompatImageView checkMark;
                boolean bActive;
                ImageButton mImageButton;

                final LinearLayout linearLayout = row.findViewById(R.id.parent_linearlayout);

                // One field_wzdconfig view per subcategory, added under the category's linear
                // layout in array order.
                for (int i = 0; i < mCategCfgModel.IsActive.length; i++) {

                    subcatView = inflater.inflate(R.layout.field_wzdconfig, parent, false);

                    TextView txtSubcat = (TextView) subcatView.findViewById(R.id.text_subcatego);
                    txtSubcat.setTypeface(mRobotoMedium);
                    txtSubcat.setText(mCategCfgModel.Subcategorys[i]);


                    mImageButton = (ImageButton) subcatView.findViewById(R.id.btn_subcatego);
                    checkMark = (AppCompatImageView) subcatView.findViewById(R.id.checkMark);

                    bActive = mCategCfgModel.IsActive[i];

                    // Only the inactive state is styled here. Active subcategories keep the
                    // layout's default background and visible check mark.
                    if (!bActive) {
                        mImageButton.setBackground(AppCompatResources.getDrawable(wizardconfig.this, R.drawable.button_config_disable));
                        checkMark.setVisibility(View.GONE);
                    }


                    mImageButton.setOnClickListener(null);
                    // The listener keeps the adapter position and subcategory index, so showImage
                    // can find the flag to flip.
                    mImageButton.setOnClickListener(new ImageClick(position, i, button.size() - 1, mImageButton, checkMark));

                    linearLayout.addView(subcatView);

                }

            } else {
                if (position == 0) {
                    row = inflater.inflate(R.layout.field_wzdconfig_title, parent, false);
                    return (row);
                } else {

                    row = inflater.inflate(R.layout.field_wzdconfig_button, parent, false);

                    Button btn_siguiente = (Button) row.findViewById(R.id.btn_siguiente);
                    if (save)
                        btn_siguiente.setVisibility(View.GONE);

                    // With on-screen navigation keys the bottom margin grows by their height, so
                    // the next button sits above them.
                    if (ProcessMessage.hasSoftKeys(wizardconfig.this)) {

                        int height = ProcessMessage.getHeightSoftKey(wizardconfig.this);

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                                btn_siguiente.getLayoutParams();

                        params.bottomMargin += height;
                        btn_siguiente.setLayoutParams(params);

                    }


                    btn_siguiente.setTypeface(mRobotoMedium);
                    btn_siguiente.setOnClickListener(null);
                    btn_siguiente.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            // This button row is the last entry, so the loops below stop at cont -
                            // 1 and never read it.
                            int cont = getCount();
                            int[] users_cat = null;
                            String cad1 = "", cad2 = "";
                            int cant1 = 0, cant2 = 0;


                            // The first pass counts selected subcategories to size users_cat. This
                            // count is local and does not touch the activity's cantActive.
                            if (!save) {
                                CategCfgModel activeModel;
                                int cantActive = 0;
                                for (int i = 0; i < cont - 1; i++) {
                                    activeModel = getItem(i);
                                    if (activeModel.Id != 0) {

                                        for (int j = 0; j < activeModel.IsActive.length; j++) {
                                            if (activeModel.IsActive[j]) {
                                                cantActive++;
                                            }
                                        }
                                    }
                                }

                                users_cat = new int[cantActive];
                            }


                            // The second pass fills users_cat in list order, or builds the "add"
                            // and "del" id lists in save mode. Without "Save", each unselected
                            // subcategory is deleted from the user table one at a time.
                            for (int i = 0; i < cont - 1; i++) {
                                CategCfgModel activeModel = getItem(i);
                                if (activeModel.Id != 0) {

                                    for (int j = 0; j < activeModel.IsActive.length; j++) {
                                        if (activeModel.IsActive[j]) {
                                            if (save)
                                                cad1 += String.valueOf(activeModel.Subcat_Id[j]) + ";";
                                            else {
                                                users_cat[cant1] = activeModel.Subcat_Id[j];
                                            }
                                            cant1++;
                                        } else {
                                            if (save) {
                                                cad2 += String.valueOf(activeModel.Subcat_Id[j]) + ";";
                                                cant2++;
                                            } else {
                                                mRepoDB.DeleteSubCategoryUser(activeModel.Subcat_Id[j]);
                                            }

                                        }
                                    }

                                }
                            }

                            // Without "Save", wizardconfig2 is started before the user table is
                            // updated with users_cat. Both happen in this same click handler,
                            // ahead of finish.
                            if (!save) {
                                Intent intent1 = new Intent(context, wizardconfig2.class);
                                startActivity(intent1);

                                mRepoDB.UpdateTableSubCategoryUser(users_cat);
                            } else {
                                // Save mode writes the same "add;…;del;…;" layout as proccessBack,
                                // but without checking bModify.
                                editor = settings.edit();
                                String data = "add;" + String.valueOf(cant1) + ";" + cad1 + "del;" + String.valueOf(cant2) + ";" + cad2;
                                editor.putString("categorys", data);
                                editor.apply();
                            }
                            finish();

                        }
                    });

                }
            }
            return (row);
        }
    }

    /**
     * Click listener for one subcategory button. It passes its row position and subcategory index
     * to showImage, then calls setModify so that proccessBack will store the selection.
     */
    public class ImageClick implements View.OnClickListener {

        private int row = 0;
        private int subcat = 0;
        private int poslist = 0;
        private ImageButton mImageButton;
        private AppCompatImageView mImageView;

        /**
         * element arrives as poslist and is passed to showImage, which does not use it.
         */
        public ImageClick(int row, int subcat, int element, ImageButton mImageButton, AppCompatImageView mImageView) {
            this.row = row;
            this.subcat = subcat;
            this.poslist = element;
            this.mImageButton = mImageButton;
            this.mImageView = mImageView;
        }

        @Override
        public void onClick(View v) {
            showImage(row, subcat, poslist, mImageButton, mImageView);
            setModify();
        }

    }

}
