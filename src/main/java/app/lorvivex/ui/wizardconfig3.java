/*
 * Edits a news download profile in one of two modes, headlines (index 0) and full article (index
 * 1). Each mode keeps its own news count, image flag and image quality, and full mode also keeps
 * an image count. onCreate starts from defaults, then loads the "profile1" preference string if
 * present, otherwise the first RepoDB profile row for connMode. It then wires switches, radio
 * buttons and dialogs, each of which edits the arrays for the current newsMode and sets bChange.
 * setActivityData paints both panels, and proccessBack writes the selected mode back to "profile1"
 * only when bChange is set.
 */
package app.lorvivex.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.lorvivex.R;
import app.lorvivex.dialog.ImageQltyDialog;
import app.lorvivex.dialog.ImageQttyDialog;
import app.lorvivex.dialog.NewsQuantDialog;
import app.lorvivex.model.ProfileModel;
import app.lorvivex.tables.RepoDB;
import app.lorvivex.tools.ComService;
import app.lorvivex.tools.OnSingleClickListener;
import app.lorvivex.tools.ProcessMessage;

import java.util.List;

public class wizardconfig3 extends AppCompatActivity {
    /**
     * Name of the preferences file that holds both the "profile1" string and the "updateprofile"
     * flag.
     */
    public static final String MYPREFS = "mySharedPreferences";

    /**
     * Its ordinal selects which RepoDB profile rows are read when no "profile1" string is stored.
     */
    private ComService.ConnMode connMode = ComService.ConnMode.eNauta;

    public enum CalidadImagen {
        eBaja,
        eMedia,
        eAlta
    }

    private AppCompatImageButton btn_back;
    private Button btn_siguiente;
    private Button btn_back_extra;
    private Switch switchImgTitular;
    private Switch switchImgCompleta;
    private RadioButton radioTitulares;
    private RadioButton radioCompleta;
    private TextView textCantNoticiasNum;
    private TextView textCantNoticiasNum2;
    private TextView textCalidadImgNum;
    private TextView textCalidadImgNum2;
    private NewsQuantDialog quantDialog = null;
    private ImageQttyDialog imgDialog = null;
    private ImageQltyDialog calidadDialog = null;
    private TextView textCantNoticias;
    private TextView textCantNoticias2;
    private TextView textCantImg;
    private TextView textImgTitular;
    private TextView textCalidadImg;
    private TextView textDescargarImg;
    private TextView textCalidadImg2;
    private TextView textCantImgNum;
    private RepoDB mRepoDB = null;
    private ProfileModel profileModel = null;


    /**
     * Per-mode settings arrays: index 0 holds headlines values and index 1 holds full-article
     * values, so each panel keeps its values while the other mode is selected.
     */
    private int cantNotic[] = new int[2];
    private boolean imagenes[] = new boolean[2];
    private int calidadImg[] = new int[2];
    /**
     * Number of images per full article; only full mode uses it, and proccessBack writes "0" in
     * its place for headlines.
     */
    private int cantImg = 0;

    /**
     * Index into the per-mode arrays, 0 or 1. The dialogs read it to know which slot to edit, and
     * setTitularesAlpha and setCompletaAlpha overwrite it whenever they enable their panel.
     */
    private int newsMode = 0;
    /**
     * True when the activity was opened with the "Save" extra. It hides the next button, and when
     * false the screen acts as a wizard step instead.
     */
    private boolean save = false;
    /**
     * Dirty flag raised by every user edit; proccessBack writes nothing while it is false.
     */
    private boolean bChange = false;
    private Typeface mRobotoBold;
    private Typeface mRobotoMedium;

    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProcessMessage.adjustFontScale(getResources().getConfiguration(), this);
        setContentView(R.layout.activity_wizardconfig3);
        ProcessMessage.ChangeColorStatusBar(this);
        ProcessMessage.transparentStatusAndNavigation(this);

        settings = getApplicationContext().getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);

        // Defaults used for any mode that neither the stored string nor the database row fills in:
        // 10 news items, images off, quality 1.
        cantNotic[0] = 10;
        cantNotic[1] = 10;

        imagenes[0] = false;
        imagenes[1] = false;
        calidadImg[0] = 1;
        calidadImg[1] = 1;

        if (mRepoDB == null) {
            mRepoDB = new RepoDB(this);
        }

        String profile = settings.getString("profile1", "");

        // The stored string must hold at least six ';'-separated fields. For example,
        // "1;0;1;0;15;2" gives newsMode 0, imagenes[0] true, cantNotic[0] 15 and calidadImg[0] 2.
        // params[3] is read only in full mode.
        if (profile.length() > 0) {
            String params[] = profile.split(";");
            newsMode = params[1].equals("0") ? 0 : 1;
            if (params[1].equals("0")) //titulares
            {
                imagenes[0] = params[2].equals("1");
                cantNotic[0] = Integer.valueOf(params[4]);
                calidadImg[0] = Integer.valueOf(params[5]);
            } else {
                imagenes[1] = params[2].equals("1");
                cantImg = Integer.valueOf(params[3]);
                cantNotic[1] = Integer.valueOf(params[4]);
                calidadImg[1] = Integer.valueOf(params[5]);
            }
        } else {
            // A null list leaves profileModel null, so the defaults above stay in place.
            List<ProfileModel> prList = mRepoDB.ReadTableProfile(connMode.ordinal());

            if (prList != null) {
                profileModel = prList.get(0);
            }

            if (profileModel != null) {
                newsMode = profileModel.News_Mode;
                if (newsMode == 0) // noticias titulares
                {
                    cantNotic[0] = profileModel.New_Count;
                    // Any positive header picture mode counts as images on.
                    imagenes[0] = profileModel.News_Header_Pic_Mode > 0;
                    calidadImg[0] = profileModel.Media_qlt;
                } else // noticia completa
                {
                    cantNotic[1] = profileModel.New_Count;
                    imagenes[1] = profileModel.News_Header_Pic_Mode > 0;
                    calidadImg[1] = profileModel.Media_qlt;
                    cantImg = profileModel.News_Detail_Pic_Mode;
                }

            }
        }

        mRobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");
        mRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Medium.ttf");

        // Shared by both back buttons: save the edits if anything changed, then close.
        View.OnClickListener listener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                proccessBack();
                finish();
            }
        };

        btn_back = (AppCompatImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(listener);
        btn_back_extra = (Button) findViewById(R.id.btn_back_extra);
        btn_back_extra.setOnClickListener(listener);
        TextView textViewBlanco = (TextView) findViewById(R.id.textStatus);
        textViewBlanco.setTypeface(mRobotoBold);
        TextView textViewTitle = (TextView) findViewById(R.id.textTitle1);
        textViewTitle.setTypeface(mRobotoBold);

        textCantNoticias = (TextView) findViewById(R.id.textCantNoticias);
        textCantNoticias.setTypeface(mRobotoMedium);

        textImgTitular = (TextView) findViewById(R.id.textImgTitular);
        textImgTitular.setTypeface(mRobotoMedium);

        textCalidadImg = (TextView) findViewById(R.id.textCalidadImg);
        textCalidadImg.setTypeface(mRobotoMedium);

        textCantNoticiasNum = (TextView) findViewById(R.id.textCantNoticiasNum);
        textCantNoticiasNum.setTypeface(mRobotoBold);

        textCalidadImgNum = (TextView) findViewById(R.id.textCalidadImgNum);
        textCalidadImgNum.setTypeface(mRobotoBold);

        textCantNoticias2 = (TextView) findViewById(R.id.textCantNoticias2);
        textCantNoticias2.setTypeface(mRobotoMedium);

        textDescargarImg = (TextView) findViewById(R.id.textDescargarImg);
        textDescargarImg.setTypeface(mRobotoMedium);

        textCantImg = (TextView) findViewById(R.id.textCantImg);
        textCantImg.setTypeface(mRobotoMedium);

        textCalidadImg2 = (TextView) findViewById(R.id.textCalidadImg2);
        textCalidadImg2.setTypeface(mRobotoMedium);

        textCantNoticiasNum2 = (TextView) findViewById(R.id.textCantNoticiasNum2);
        textCantNoticiasNum2.setTypeface(mRobotoBold);

        textCantImgNum = (TextView) findViewById(R.id.textCantImgNum);
        textCantImgNum.setTypeface(mRobotoBold);
        textCantImgNum.setText(String.valueOf(cantImg));

        textCalidadImgNum2 = (TextView) findViewById(R.id.textCalidadImgNum2);
        textCalidadImgNum2.setTypeface(mRobotoBold);

        btn_siguiente = (Button) findViewById(R.id.btn_siguiente);
        btn_siguiente.setTypeface(mRobotoMedium);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            save = b.getBoolean("Save");
        }

        // In save mode only the back buttons show. In wizard mode they are hidden, and the
        // "updateprofile" flag is raised at once, before any edit.
        if (save) {
            btn_siguiente.setVisibility(View.GONE);
        } else {
            btn_back.setVisibility(View.GONE);
            btn_back_extra.setVisibility(View.GONE);
            editor = settings.edit();
            editor.putBoolean("updateprofile", true);
            editor.apply();
        }

        switchImgTitular = (Switch) findViewById(R.id.switchImgTitular);
        switchImgTitular.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Dimmed at half opacity when off, matching the alpha used by the panel helpers.
                float alpha = isChecked ? 1.0f : 0.5f;

                imagenes[0] = isChecked;

                textCalidadImgNum.setAlpha(alpha);
                textCalidadImgNum.setEnabled(isChecked);

                bChange = true;
            }
        });

        switchImgCompleta = (Switch) findViewById(R.id.switchImgCompleta);
        switchImgCompleta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                float alpha = isChecked ? 1.0f : 0.5f;

                // Toggling resets the image count to 1 or 0, which discards any count loaded or
                // chosen earlier; setActivityData works around this when it sets the switch.
                cantImg = isChecked ? 1 : 0;
                textCantImgNum.setText(String.valueOf(cantImg));

                imagenes[1] = isChecked;
                textCantImgNum.setAlpha(alpha);
                textCantImgNum.setEnabled(isChecked);
                textCalidadImgNum2.setAlpha(alpha);
                textCalidadImgNum2.setEnabled(isChecked);
                bChange = true;
            }
        });

        radioTitulares = (RadioButton) findViewById(R.id.radioTitulares);
        radioTitulares.setTypeface(mRobotoBold);
        radioCompleta = (RadioButton) findViewById(R.id.radioCompleta);
        radioCompleta.setTypeface(mRobotoBold);
        radioTitulares.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The two radios uncheck each other by hand. The echo call does not loop, because
                // setChecked only notifies listeners when the state actually changes.
                radioCompleta.setChecked(!isChecked);
                setTitularesAlpha(isChecked);
                bChange = true;
            }
        });
        radioCompleta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                radioTitulares.setChecked(!isChecked);
                setCompletaAlpha(isChecked);
                bChange = true;
            }
        });

        listener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // One listener serves both panels; newsMode decides which count the dialog starts
                // from and which slot and label receive the result.
                int cant = cantNotic[newsMode];

                quantDialog = new NewsQuantDialog(wizardconfig3.this, cant, false, new NewsQuantDialog.OnConfirmListener() {
                    public void onConfirm(int result) {
                        cantNotic[newsMode] = result;
                        if (newsMode == 0) // noticias titulares
                            textCantNoticiasNum.setText(String.valueOf(result));
                        else // noticia completa
                            textCantNoticiasNum2.setText(String.valueOf(result));
                        bChange = true;
                    }
                });
                quantDialog.show();
            }
        };
        textCantNoticias.setOnClickListener(listener);
        textCantNoticiasNum.setOnClickListener(listener);
        textCantNoticias2.setOnClickListener(listener);
        textCantNoticiasNum2.setOnClickListener(listener);

        listener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The dialog starts from the current image count, and its result replaces cantImg
                // directly.
                imgDialog = new ImageQttyDialog(wizardconfig3.this, cantImg, 6, new ImageQttyDialog.OnConfirmListener() {
                    public void onConfirm(int result) {
                        cantImg = result;
                        textCantImgNum.setText(String.valueOf(cantImg));
                        bChange = true;
                    }
                });
                imgDialog.show();
            }
        };
        textCantImg.setOnClickListener(listener);
        textCantImgNum.setOnClickListener(listener);

        listener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Same pattern as the count dialog: newsMode picks both the quality slot and the
                // label that shows getCalidadImagen of the result.
                calidadDialog = new ImageQltyDialog(wizardconfig3.this, calidadImg[newsMode], new ImageQltyDialog.OnConfirmListener() {
                    public void onConfirm(int result) {
                        calidadImg[newsMode] = result;
                        if (newsMode == 0) // noticias titulares
                            textCalidadImgNum.setText(getCalidadImagen(result));
                        else // noticia completa
                            textCalidadImgNum2.setText(getCalidadImagen(result));
                        bChange = true;
                    }
                });
                calidadDialog.show();
            }
        };
        textCalidadImg.setOnClickListener(listener);
        textCalidadImgNum.setOnClickListener(listener);
        textCalidadImg2.setOnClickListener(listener);
        textCalidadImgNum2.setOnClickListener(listener);


        btn_siguiente.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                // Saves before leaving. Only in wizard mode does the next step, wizardconfig4,
                // start before this screen finishes.
                proccessBack();

                if (!save) {
                    Intent intent = new Intent(wizardconfig3.this, wizardconfig4.class);
                    startActivity(intent);
                }
                finish();

            }
        });

        // Show the other mode first so both panels get their values, then the selected one
        int temp = newsMode;
        // Enabling a panel overwrites newsMode, so the loaded mode is restored before the second
        // call reads it. For example, if loaded mode 0 is painted as 1 first, newsMode becomes 1,
        // temp brings it back to 0, and the headlines panel ends up active.
        setActivityData((newsMode == 0) ? 1 : 0);
        newsMode = temp;
        setActivityData(newsMode);

        // The setChecked calls during painting fire listeners that raise bChange, so it is cleared
        // here; a screen the user never touched then saves nothing.
        bChange = false;


    }


    /**
     * Enables or dims every headlines control and makes headlines the current mode when enabling.
     * Disabling leaves newsMode unchanged.
     */
    private void setTitularesAlpha(boolean enabled) {
        float alpha = enabled ? 1.0f : 0.5f;

        if (enabled) newsMode = ComService.NewsMode.eHeader.ordinal();
        textCantNoticias.setAlpha(alpha);
        textCantNoticias.setEnabled(enabled);
        textImgTitular.setAlpha(alpha);
        textImgTitular.setEnabled(enabled);
        textCalidadImg.setAlpha(alpha);
        textCalidadImg.setEnabled(enabled);
        textCantNoticiasNum.setAlpha(alpha);
        textCantNoticiasNum.setEnabled(enabled);

        // The quality value is tappable only when the panel is enabled and images are switched on;
        // otherwise it stays dimmed even inside an active panel.
        if (switchImgTitular.isChecked() && enabled) {
            textCalidadImgNum.setAlpha(1.0f);
            textCalidadImgNum.setEnabled(true);
        } else {
            textCalidadImgNum.setAlpha(0.5f);
            textCalidadImgNum.setEnabled(false);
        }

        switchImgTitular.setAlpha(alpha);
        switchImgTitular.setEnabled(enabled);
    }

    /**
     * Full-article counterpart of setTitularesAlpha. The image count and quality values also
     * follow switchImgCompleta.
     */
    private void setCompletaAlpha(boolean enabled) {
        float alpha = enabled ? 1.0f : 0.5f;

        if (enabled) newsMode = ComService.NewsMode.eFull.ordinal();
        textCantNoticias2.setAlpha(alpha);
        textCantNoticias2.setEnabled(enabled);
        textDescargarImg.setAlpha(alpha);
        textCantImg.setAlpha(alpha);
        textCantImg.setEnabled(enabled);
        textCalidadImg2.setAlpha(alpha);
        textCalidadImg2.setEnabled(enabled);
        textCantNoticiasNum2.setAlpha(alpha);
        textCantNoticiasNum2.setEnabled(enabled);

        // Both image values depend on the switch, since neither applies when full-article images
        // are off.
        if (switchImgCompleta.isChecked() && enabled) {
            textCantImgNum.setAlpha(1.0f);
            textCantImgNum.setEnabled(true);
            textCalidadImgNum2.setAlpha(1.0f);
            textCalidadImgNum2.setEnabled(true);
        } else {
            textCantImgNum.setAlpha(0.5f);
            textCantImgNum.setEnabled(false);
            textCalidadImgNum2.setAlpha(0.5f);
            textCalidadImgNum2.setEnabled(false);
        }

        switchImgCompleta.setAlpha(alpha);
        switchImgCompleta.setEnabled(enabled);
    }

    /**
     * Fills one panel's labels and switch from the arrays and selects its radio. Setting the radio
     * fires the radio listeners, which call the alpha helpers again and raise bChange.
     */
    private void setActivityData(int newsMode) {
        switch (newsMode) {
            case 0: // Titulares
                setTitularesAlpha(true);
                setCompletaAlpha(false);
                textCantNoticiasNum.setText(String.valueOf(cantNotic[0]));
                switchImgTitular.setChecked(imagenes[0]);
                textCalidadImgNum.setText(getCalidadImagen(calidadImg[0]));
                radioTitulares.setChecked(true);
                radioCompleta.setChecked(false);
                break;
            case 1: // Completa
                setTitularesAlpha(false);
                setCompletaAlpha(true);
                textCantNoticiasNum2.setText(String.valueOf(cantNotic[1]));
                // The switch's listener resets the image count, so the loaded one is kept aside.
                int loadedImg = cantImg;
                switchImgCompleta.setChecked(imagenes[1]);
                cantImg = loadedImg;
                textCantImgNum.setText(String.valueOf(cantImg));
                textCalidadImgNum2.setText(getCalidadImagen(calidadImg[1]));
                radioTitulares.setChecked(false);
                radioCompleta.setChecked(true);
                break;
        }
    }

    private void setPageWizard(ComService.ConnMode mode) {
        switch (mode) {
            default:
                return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set by the first back press in wizard mode and cleared by a delayed task, so a second press
     * within the delay exits.
     */
    private boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        // Save mode behaves like the back buttons: close and store any edits. proccessBack still
        // reads the radio state, so it runs before finish.
        if (save) {
            super.onBackPressed();
            proccessBack();
            finish();
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Pulse otra vez para salir de QBolá?!", Toast.LENGTH_SHORT).show();
            // After 2000 ms the flag clears, so a later press again only shows the toast.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Writes the profile only for the mode whose radio is checked; the other mode's edits are
     * discarded.
     */
    private void proccessBack() {
        if (!bChange) return;

        editor = settings.edit();

        // Fields are mode, image flag, image count, news count and quality. For example, full mode
        // with images, 3 images, 20 news items and quality 2 gives "1;1;3;20;2"; headlines always
        // writes 0 for the image count.
        String profile = radioTitulares.isChecked() ?
                "0;" + (imagenes[0] ? "1" : "0") + ";" + "0" + ";" + cantNotic[0] + ";" + calidadImg[0] :
                "1;" + (imagenes[1] ? "1" : "0") + ";" + cantImg + ";" +  cantNotic[1] + ";" + calidadImg[1];

        // The leading "1;" fills params[0], so the mode lands at params[1] where onCreate reads
        // it.
        editor.putString("profile1", "1;" + profile);
        editor.apply();

    }

    /**
     * Maps quality 1, 2 and 3 to the labels Baja, Media and Alta; any other value leaves the label
     * blank.
     */
    private String getCalidadImagen(int cal){
        String msg = "";

        switch(cal){
            case 1: msg = "Baja";break;
            case 2: msg = "Media";break;
            case 3: msg = "Alta";break;
        }

        return msg;
    }

}
