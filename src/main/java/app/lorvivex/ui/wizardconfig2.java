/*
 * Shows the user's subcategories as one draggable column so they can be put in order, and turns
 * the final order into a list of subcategory ids. onCreate builds the id list from the "categorys"
 * and "subcategouser" preference strings or from the database. It drops ids with no stored
 * subcategory and gives each board row an item id equal to its index in that list. Reading the row
 * ids back in on-screen order yields the ordered ids. With the "Save" extra false, the Next button
 * writes them to the database and sends an update-profile request; with it true, leaving the
 * screen stores them, when changed, as a semicolon list in the shared preferences.
 */
package app.lorvivex.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.lorvivex.R;
import app.lorvivex.adapters.ItemAdapter;
import app.lorvivex.model.SubcategoryModel;
import app.lorvivex.tables.RepoDB;
import app.lorvivex.tools.ComService;
import app.lorvivex.tools.CreateJson;
import app.lorvivex.tools.OnSingleClickListener;
import app.lorvivex.tools.ProcessMessage;

import com.woxthebox.draglistview.BoardView;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Activity holding the state of one ordering session; subcatUser and the board's row ids must stay
 * in step, since the ordering code maps one to the other by index.
 */
public class wizardconfig2 extends AppCompatActivity {
    /**
     * Name of the preferences file that holds the "categorys" and "subcategouser" strings read in
     * onCreate and the order written by proccessBack.
     */
    public final static String MYPREFS = "mySharedPreferences";
    private RepoDB mRepoDB = null;
    /**
     * Set once from the "Save" intent extra; true hides the Next button and makes leaving the
     * screen save to preferences, false makes back open wizardconfig and Next send the order.
     */
    private boolean save = false;
    private int mColumns;
    private BoardView mBoardView;
    private Typeface mRobotoBold, mRobotoMedium;
    private ProgressBar progressBar;
    private SharedPreferences settings;
    /**
     * Next row id to hand out; it is static, so onCreate resets it to 0 before rows are built,
     * which makes each row id equal the row's index in subcatUser.
     */
    private static int sCreatedItems = 0;
    /**
     * Subcategory ids in the order first shown; a row whose id is n stands for subcatUser[n].
     */
    private int subcatUser[] = null;
    private SharedPreferences.Editor editor;
    /**
     * Whether the order counts as changed: set when a "categorys" string exists, which reorders
     * the stored list, or when a row moves; proccessBack in save mode does nothing while it is
     * false.
     */
    private boolean bModify = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProcessMessage.adjustFontScale( getResources().getConfiguration(), this);
        setContentView(R.layout.activity_wizardconfig2);
        ProcessMessage.ChangeColorStatusBar(this);
        ProcessMessage.transparentStatusAndNavigation(this);
        settings  = this.getApplicationContext().getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);

        // Without this reset a second instance would keep counting from the last one, and its row
        // ids would index past the end of subcatUser when the order is read back.
        sCreatedItems = 0;

        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor ("#3C22D6"), PorterDuff.Mode.SRC_IN);

        if( mRepoDB == null )
            mRepoDB = new RepoDB( this);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            save = extras.getBoolean("Save");
        }

        mRobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");
        mRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Medium.ttf");

        // Shared by both back buttons; in save mode the order is stored first, otherwise the
        // wizard's previous step is opened, and either way this screen closes.
        View.OnClickListener backClickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                Intent intent;

                if( save )
                    proccessBack();
                else{
                    intent = new Intent(wizardconfig2.this, wizardconfig.class);
                    startActivity(intent);
                }
                finish();


            }
        };

        AppCompatImageButton backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(backClickListener);

        Button btnBackExtra = findViewById(R.id.btn_back_extra);
        btnBackExtra.setOnClickListener(backClickListener);

        TextView textStatus = findViewById(R.id.textStatus);
        textStatus.setTypeface(mRobotoBold);
        TextView textTitle1 = findViewById(R.id.textTitle1);
        textTitle1.setTypeface(mRobotoBold);
        TextView textTitle2 = findViewById(R.id.textTitle2);
        textTitle2.setTypeface(mRobotoBold);

        List<SubcategoryModel> subcategoryModels = new ArrayList<>();

        // "categorys" holds ids chosen elsewhere and "subcategouser" the user's last saved order;
        // which of them are present picks one of four ways to build subcatUser.
        String subcategouser = settings.getString("subcategouser", "");
        String categorys = settings.getString("categorys", "");

        //Luego se elimina las selecciones de subCategorias. solo mantiene las sCategorias.
        if( categorys.length() > 0 ){
            //Es una modificación
            bModify = true;

            int nPos = 0;

            // Field 1 of the string is the count and the ids follow from field 2, so for
            // "x;3;5;7;9" nSize is 3 and the ids are 5, 7 and 9; field 0 is not read.
            String []arrSub = categorys.split(";");
            int nSize = Integer.valueOf(arrSub[1]);
            // Sized to the count; slots left unfilled stay 0 and go through the subcategory lookup
            // further down like any other id.
            subcatUser = new int[nSize];

            if( subcategouser.length() > 0 ){
                //Ya tiene items seleccionados.
                String[] arrSubCatUser = subcategouser.split(";");

                // Ordena el arreglo de items en el mismo orden de configuración de sCategorias.
                for (String item : arrSubCatUser) {
                    // Keeps the saved order for ids that are still configured and drops saved ids
                    // that are not; with ids 5, 7, 9 and saved "9;5;4", 9 and 5 are placed in that
                    // order and 4 is skipped.
                    int subcatiduser = Integer.valueOf(item);

                    for (int j = 0; j < nSize; j++) {
                        // Matched ids are overwritten with "0" so the pass below skips them and no
                        // id is placed twice; a repeated saved id finds no match the second time.
                        int subcatid = Integer.valueOf(arrSub[j + 2]);
                        if (subcatiduser == subcatid) {
                            subcatUser[nPos] = subcatiduser;
                            nPos++;

                            //Marca la subcategoria, para eliminar luego las no marcadas. arrSub.
                            arrSub[j + 2] = "0";
                            break;
                        }
                    }
                }

                //Agrega las siglentes subcategorias que no estaban.
                for (int j = 0; j < nSize; j++) {
                    // Appends the configured ids that the saved order lacked, in their configured
                    // order; continuing the example, 7 comes last and subcatUser becomes 9, 5, 7.
                    int subcatid = Integer.valueOf(arrSub[j + 2]);
                    if (subcatid > 0) {
                        subcatUser[nPos] = subcatid;
                        nPos++;
                    }
                }
            }else{
                //Obtener subcategoria en la base de datos al ultimo.
                int subcatUserDB[] = mRepoDB.ReadTableCategoryUser();

                // Ordena el arreglo de items en el mismo orden de configuración de sCategorias.
                for (int subcatiduser : subcatUserDB) {
                    // Same merge as in the branch above, with the order taken from the database
                    // list instead of the saved string.
                    for (int j = 0; j < nSize; j++) {
                        int subcatid = Integer.valueOf(arrSub[j + 2]);
                        if (subcatiduser == subcatid) {
                            subcatUser[nPos] = subcatiduser;
                            nPos++;

                            //Marca la subcategoria, para eliminar luego las no marcadas. arrSub.
                            arrSub[j + 2] = "0";
                            break;
                        }
                    }
                }

                //Agrega las siglentes subcategorias que no estaban.
                for (int j = 0; j < nSize; j++) {
                    int subcatid = Integer.valueOf(arrSub[j + 2]);
                    if (subcatid > 0) {
                        subcatUser[nPos] = subcatid;
                        nPos++;
                    }
                }
            }
        }else{
            // No "categorys" string: the saved order, or else the database list, is used as it
            // stands, and bModify stays false.
            if( subcategouser.length() > 0 ){
                //Ya tiene items seleccionados.
                String[] arrSubCatUser = subcategouser.split(";");
                subcatUser = new int[arrSubCatUser.length];
                for (int j = 0; j < arrSubCatUser.length; j++) {
                    subcatUser[j] = Integer.valueOf(arrSubCatUser[j]);
                }
            }else {
                //Se obtiene la lista de category y subcategorias del usuario.
                subcatUser = mRepoDB.ReadTableCategoryUser();
            }
        }

        //Se obtiene las informaciones de la lista de subcategorias. el nombre de las SubCategorias.
        int nKept = 0;
        for( int i = 0; i < subcatUser.length; i++ ){
            SubcategoryModel subcatModel;
            subcatModel = mRepoDB.GetSubCategory(subcatUser[i] );
            // Ids with no stored subcategory get no row on the board, and are dropped from
            // subcatUser so that its indexes stay those of the rows.
            if( subcatModel != null ) {
                subcategoryModels.add(subcatModel);
                subcatUser[nKept++] = subcatUser[i];
            }
        }
        // Trims the array to the kept ids; for example ids 9, 0, 7 with no stored subcategory for
        // 0 leave nKept at 2 and subcatUser as 9, 7.
        subcatUser = Arrays.copyOf(subcatUser, nKept);

        mBoardView = findViewById(R.id.board_view);
        mBoardView.setSnapToColumnsWhenScrolling(true);
        mBoardView.setSnapToColumnWhenDragging(true);
        mBoardView.setSnapDragItemToTouch(true);
        // Rows are drawn while dragged by MyDragItem, built from the same row layout the column
        // uses.
        mBoardView.setCustomDragItem(new MyDragItem(wizardconfig2.this, R.layout.column_item));
        mBoardView.setSnapToColumnInLandscape(false);
        mBoardView.setColumnSnapPosition(BoardView.ColumnSnapPosition.CENTER);

        mBoardView.setBoardListener(new BoardView.BoardListener() {
            @Override
            public void onItemDragStarted(int column, int row) {
            }

            // Any move within the column counts as a change, so proccessBack will store the new
            // order.
            @Override
            public void onItemChangedPosition(int oldColumn, int oldRow, int newColumn, int newRow) {
                mBoardView.getAdapter(0);
                //adapter 0 es para la columna de items.
                bModify = true;
            }

            @Override
            public void onItemChangedColumn(int oldColumn, int newColumn) {
            }

            @Override
            public void onItemDragEnded(int fromColumn, int fromRow, int toColumn, int toRow) {
            }

            @Override
            public void onColumnDragStarted(int position) {
            }

            @Override
            public void onColumnDragChangedPosition(int oldPosition, int newPosition) {
            }

            @Override
            public void onColumnDragEnded(int position) {
            }

            @Override
            public void onFocusedColumnChanged(int oldColumn, int newColumn) {
            }
        });

        // Every row may be picked up and dropped anywhere.
        mBoardView.setBoardCallback(new BoardView.BoardCallback() {
            @Override
            public boolean canDragItemAtPosition(int column, int dragPosition) {
                return true;
            }

            @Override
            public boolean canDropItemAtPosition(int oldColumn, int oldRow, int newColumn, int newRow) {
                return true;
            }
        });


        ArrayList<Pair<Long, String>> subcategorys = new ArrayList<>();
        for (int i = 0, n = subcategoryModels.size(); i < n; i++) {
            // Ids run 0, 1, 2 and on in model order, matching the subcatUser indexes; the id
            // travels with its row, so it still names the right subcategory after reordering.
            long itemID = sCreatedItems++;
            SubcategoryModel model = subcategoryModels.get(i);
            subcategorys.add(new Pair<>(itemID, model.Name));
        }

        final ItemAdapter listAdapter1 = new ItemAdapter(subcategorys, R.layout.column_item, R.id.item_layout, true, this);
        mBoardView.addColumn(listAdapter1, null, null, false);
        // Only one column is added, which is why the ordering code reads adapter 0.
        mColumns++;

        Button btnSiguiente = findViewById(R.id.btn_siguiente);

        if( ProcessMessage.hasSoftKeys(this) ){
            //Cambcia la posicion del botón.
            int height = ProcessMessage.getHeightSoftKey(this);

            // Raises the Next button by the soft key bar's height so the bar does not cover it.
            RelativeLayout.LayoutParams relparams = (RelativeLayout.LayoutParams) btnSiguiente.getLayoutParams();
            relparams.bottomMargin += height;
            btnSiguiente.setLayoutParams(relparams);

        }

        // Next exists only in wizard mode; in save mode the order is stored when the user goes
        // back.
        if( !save ){
            btnSiguiente.setTypeface(mRobotoMedium);

            btnSiguiente.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {

                    // Envía la selección de subcategorias del usuario.
                    DragItemAdapter adapter = (DragItemAdapter) mBoardView.getAdapter(0);

                    //Ordena de acuerdo a lo que mostro en pantalla. los subcategos mostrados.
                    int [] orderedSubcats = new int[subcatUser.length];

                    String subcategouser = "";

                    // Reads rows in on-screen order and maps each row id back through subcatUser;
                    // with subcatUser 9, 5, 7 and rows dragged to ids 2, 0, 1, orderedSubcats is
                    // 7, 9, 5 and the string is "7;9;5;".
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        final Pair item = (Pair)adapter.getItemList().get(i);
                        orderedSubcats[i] = subcatUser[((Long) item.first).intValue()];
                        subcategouser += String.valueOf( orderedSubcats[i] )+";";
                    }

                    if( !save ){
                        // The ordered ids are written to the local table first, then the same ids
                        // are packed into the JSON that ComService sends, with the progress bar
                        // handed to the service.
                        mRepoDB.UpdateTableSubCategoryUser(orderedSubcats);
                        //Configurar para enviar subcategorias.
                        JSONObject jsonValue = new CreateJson(wizardconfig2.this, mRepoDB).CreateJsonUpdateProfile(orderedSubcats);

                        ComService comService = new ComService(wizardconfig2.this, progressBar, mRepoDB);
                        comService.SendBackend(ComService.TypeCommand.eUpdateProfile, jsonValue, null);
                    }else{
                        editor = settings.edit();
                        editor.putString("subcategouser", subcategouser);
                        editor.apply();
                        finish();
                    }
                }
            });

        }
        else{
            btnSiguiente.setVisibility(View.GONE);
        }


    }

    @Override
    public void onBackPressed(){
        // Runs the same steps as the back buttons' listener, so a system back stores or sends the
        // order in the same way.
        super.onBackPressed();

        Intent intent;

        if( save )
            proccessBack();
        else{
            intent = new Intent(wizardconfig2.this, wizardconfig.class);
            startActivity(intent);
        }
        finish();

    }

    private void proccessBack(){
        // In save mode an unchanged order is not stored again, so the preference string keeps its
        // previous value.
        if( !bModify && save )
            return;

        // Envía la selección de subcategorias del usuario.
        DragItemAdapter adapter = (DragItemAdapter) mBoardView.getAdapter(0);

        //Ordena de acuerdo a lo que mostro en pantalla. los subcategos mostrados.
        int [] orderedSubcats = new int[subcatUser.length];

        String subcategouser = "";

        // Same mapping as the Next button: row ids index subcatUser, and the ids are joined with a
        // trailing ";", which String.split drops when onCreate reads the string back.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            final Pair item = (Pair)adapter.getItemList().get(i);
            orderedSubcats[i] = subcatUser[((Long) item.first).intValue()];
            subcategouser += String.valueOf( orderedSubcats[i] )+";";
        }

        if(!save) {
            mRepoDB.UpdateTableSubCategoryUser(orderedSubcats);
            //Configurar para enviar subcategorias.
            JSONObject jsonValue = new CreateJson(wizardconfig2.this, mRepoDB).CreateJsonUpdateProfile(orderedSubcats);

            ComService comService = new ComService(wizardconfig2.this, progressBar, mRepoDB);
            comService.SendBackend(ComService.TypeCommand.eUpdateProfile, jsonValue, null);
        }else{
            // Stores the order in the preference that onCreate reads on the next visit, then
            // closes the screen.
            editor = settings.edit();
            editor.putString("subcategouser", subcategouser);
            editor.apply();
            finish();
        }
    }

    /**
     * Builds the floating view shown while a row is dragged, copying the touched row's look and
     * animating its card elevation.
     */
    private static class MyDragItem extends DragItem {

        MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // Copies the row's title into the drag view and clears its textItem text, so the
            // floating copy shows only the title.
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text)).getText();
            ((TextView) dragView.findViewById(R.id.text)).setText(text);
            ((TextView) dragView.findViewById(R.id.textItem)).setText("");

            ImageView imageView = dragView.findViewById(R.id.btn_subcatego);
            imageView.setBackground(AppCompatResources.getDrawable(dragView.getContext(),R.drawable.config2_item_dark));

            CardView dragCard = dragView.findViewById(R.id.card);
            CardView clickedCard = clickedView.findViewById(R.id.card);
            // Raising the maximum elevation to 40 matches the 40 that onStartDragAnimation
            // animates to; the starting elevation is the row's own, so the lift begins from where
            // the row was.
            dragCard.setMaxCardElevation(40);
            dragCard.setCardElevation(clickedCard.getCardElevation());
            dragCard.setForeground(AppCompatResources.getDrawable(clickedView.getContext(), R.drawable.card_view_drag_foreground));
        }

        @Override
        public void onMeasureDragView(View clickedView, View dragView) {
            CardView dragCard = dragView.findViewById(R.id.card);
            CardView clickedCard = clickedView.findViewById(R.id.card);
            // The drag view gets the touched row's measured size plus any difference in card
            // padding between the two cards; with paddings 4 and 4 on the row and 10 and 10 on the
            // drag card, widthDiff is 12 and a 300 px row gives a 312 px drag view.
            int widthDiff = dragCard.getPaddingLeft() - clickedCard.getPaddingLeft() + dragCard.getPaddingRight() -
                    clickedCard.getPaddingRight();
            int heightDiff = dragCard.getPaddingTop() - clickedCard.getPaddingTop() + dragCard.getPaddingBottom() -
                    clickedCard.getPaddingBottom();
            int width = clickedView.getMeasuredWidth() + widthDiff;
            int height = clickedView.getMeasuredHeight() + heightDiff;
            dragView.setLayoutParams(new FrameLayout.LayoutParams(width, height));

            // Measuring with EXACTLY specs fixes the drag view at that size whatever its layout
            // asks for.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
            dragView.measure(widthSpec, heightSpec);
        }

        @Override
        public void onStartDragAnimation(View dragView) {
            CardView dragCard = dragView.findViewById(R.id.card);
            // ObjectAnimator sets the "CardElevation" property through setCardElevation, lifting
            // the card from its current elevation to 40 over 250 ms while slowing down.
            ObjectAnimator anim = ObjectAnimator.ofFloat(dragCard, "CardElevation", dragCard.getCardElevation(), 40);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(250);
            anim.start();
        }

        @Override
        public void onEndDragAnimation(View dragView) {
            CardView dragCard = dragView.findViewById(R.id.card);
            // On drop the card settles back to elevation 6 with the same timing and easing.
            ObjectAnimator anim = ObjectAnimator.ofFloat(dragCard, "CardElevation", dragCard.getCardElevation(), 6);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(250);
            anim.start();
        }
    }
}
