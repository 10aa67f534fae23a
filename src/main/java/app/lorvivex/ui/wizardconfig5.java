/*
 * Lets the user choose how news is downloaded in one setup wizard step: headlines only or full
 * articles, each with its own news count, image on/off flag and image quality, plus an image count
 * for full mode. onCreate seeds defaults, overrides them from the "profile2" preference string or,
 * when that is empty, from the first database profile for the Wi-Fi connection mode, and then
 * fills both sections of the screen. Two-slot arrays indexed by newsMode hold each mode's values.
 * The radio buttons switch newsMode and which section is enabled, and the dialogs edit the active
 * slot while setting the bChange flag. On back or next, proccessBack writes the active mode back
 * to "profile2" only if something changed; the activity then opens another wizard step, or just
 * finishes when it was started with the Save extra.
 */
package app.lorvivex.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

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

public class wizardconfig5 extends AppCompatActivity {
    /**
     * Name of the private preference file that holds the "profile2" string read in onCreate and
     * written by proccessBack.
     */
    public static final String MYPREFS = "mySharedPreferences";

    public enum CalidadImagen {
        eBaja,
        eMedia,
        eAlta
    }

    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    /**
     * Set by the switch, radio and dialog handlers and cleared at the end of onCreate;
     * proccessBack writes nothing while it is false.
     */
    private boolean bChange;
    private TextView textStatus;
    private Typeface mRobotoBold, mRobotoMedium;
    private TextView textTitle1;
    private Button btn_siguiente;
    private AppCompatImageButton btn_back;
    private TextView textCantNoticias, textImgTitular, textCalidadImg, textCantNoticias2, textDescargarImg, textCantImg, textCalidadImg2;
    private TextView textCantNoticiasNum, textCalidadImgNum, textCantNoticiasNum2, textCantImgNum, textCalidadImgNum2;
    private RadioButton radioTitulares, radioCompleta;
    private Switch switchImgTitular, switchImgCompleta;
    private ComService.ConnMode connMode;
    private NewsQuantDialog quantDialog;
    private ImageQttyDialog imgDialog;
    private ImageQltyDialog calidadDialog;
    private RepoDB mRepoDB;
    private ProfileModel profileModel;
    /**
     * Slot 0 holds headlines-mode values and slot 1 holds full-mode values; newsMode picks the
     * slot that the dialogs read and write.
     */
    private int[] cantNotic;
    private boolean[] imagenes;
    private int[] calidadImg;
    /**
     * Images per article in full mode; the full-mode switch sets it to 0 when turned off and to at
     * least 1 when turned on.
     */
    private int cantImg;
    /**
     * Active mode, 0 for headlines and 1 for full, used as the index into the arrays above.
     */
    private int newsMode;
    /**
     * True when the Intent carried a true Save extra; then the next button is hidden and leaving
     * opens no other wizard step.
     */
    private boolean save;

    /**
     * These starting values apply before onCreate, which resets the counts, image flags and
     * qualities again before any stored profile is applied.
     */
    public wizardconfig5() {
        connMode = ComService.ConnMode.eNauta;
        quantDialog = null;
        imgDialog = null;
        calidadDialog = null;
        mRepoDB = null;
        profileModel = null;
        cantNotic = new int[2];
        imagenes = new boolean[2];
        cantImg = 3;
        calidadImg = new int[2];
        newsMode = ComService.NewsMode.eFull.ordinal();
        save = false;
        bChange = false;
    }

    /**********************************************************************************************/
    /********************************** Metodos de LifeCycle **************************************/
    /**********************************************************************************************/
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProcessMessage.adjustFontScale(getResources().getConfiguration(), this);
        setContentView(R.layout.activity_wizardconfig5);
        ProcessMessage.ChangeColorStatusBar( this );
        ProcessMessage.transparentStatusAndNavigation(this);

        settings = getApplicationContext().getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
        // Defaults for both modes are 30 news, images on and quality 3 (shown as Alta); a stored
        // profile below replaces only the active mode's slot.
        cantNotic[0] = 30;
        cantNotic[1] = 30;
        imagenes[0] = true;
        imagenes[1] = true;
        calidadImg[0] = 3;
        calidadImg[1] = 3;

        if (mRepoDB == null) mRepoDB = new RepoDB(this);
        // The wizard's own saved choice takes priority; an empty string means nothing was saved
        // yet, so the database profile is used instead.
        String profileData = settings.getString("profile2", "");
        if (profileData.length() > 0) {
            // Layout as written by proccessBack is
            // prefix;mode;images;imageCount;newsCount;quality, e.g. "2;1;1;3;30;2" gives full
            // mode, images on, 3 images, 30 news and quality 2 (Media); parms[0] is not read.
            String[] parms = profileData.split(";");
            // Any mode value other than "0" counts as full mode.
            newsMode = parms[1].equals("0") ? 0 : 1;
            // In headlines mode parms[3] is skipped, so cantImg keeps its starting value of 3.
            if (parms[1].equals("0")) {
                imagenes[0] = parms[2].equals("1");
                cantNotic[0] = Integer.valueOf(parms[4]);
                calidadImg[0] = Integer.valueOf(parms[5]);
            } else {
                imagenes[1] = parms[2].equals("1");
                cantImg = Integer.valueOf(parms[3]);
                cantNotic[1] = Integer.valueOf(parms[4]);
                calidadImg[1] = Integer.valueOf(parms[5]);
            }
        } else {
            // Fallback: the profiles stored for the Wi-Fi connection mode, of which only the first
            // is used.
            List<ProfileModel> profiles = mRepoDB.ReadTableProfile(ComService.ConnMode.eInternetWifi.ordinal());
            if (profiles != null)
                profileModel = profiles.get(0);

            // With no profile the defaults above stay, and newsMode keeps the full-mode value set
            // in the constructor.
            if (profileModel != null) {
                newsMode = profileModel.News_Mode;
                if (newsMode == ComService.NewsMode.eHeader.ordinal()) {
                    cantNotic[0] = profileModel.New_Count;
                    // News_Header_Pic_Mode counts as "images on" when above zero; in full mode
                    // News_Detail_Pic_Mode gives the image count.
                    imagenes[0] = profileModel.News_Header_Pic_Mode > 0;
                    calidadImg[0] = profileModel.Media_qlt;
                } else {
                    cantNotic[1] = profileModel.New_Count;
                    imagenes[1] = profileModel.News_Header_Pic_Mode > 0;
                    calidadImg[1] = profileModel.Media_qlt;
                    cantImg = profileModel.News_Detail_Pic_Mode;
                }
            }
        }

        mRobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");
        mRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Medium.ttf");

        // Shared by both back buttons: it saves pending changes, returns to wizardconfig4 unless
        // in Save mode, and finishes this activity in either case.
        OnSingleClickListener processBack = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                proccessBack();
                if (save == false) {
                    Intent _back = new Intent(wizardconfig5.this, wizardconfig4.class);
                    startActivity(_back);
                }
                wizardconfig5.this.finish();
            }
        };
        btn_back = (AppCompatImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(processBack);
        Button btn_back_extra = (Button) findViewById(R.id.btn_back_extra);
        btn_back_extra.setOnClickListener(processBack);

        textStatus = (TextView) findViewById(R.id.textStatus);
        textStatus.setTypeface(mRobotoBold);
        textTitle1 = (TextView) findViewById(R.id.textTitle1);
        textTitle1.setTypeface(mRobotoBold);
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

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getBoolean returns false when the key is absent, so a missing extra means normal
            // wizard mode.
            save = extras.getBoolean("Save");
        }
        if (save == true) btn_siguiente.setVisibility(View.GONE);

        switchImgTitular = (Switch) findViewById(R.id.switchImgTitular);
        switchImgTitular.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Only the headline quality label follows this switch; the count label stays
                // usable whatever its state.
                float fAlpha = checked ? 1.0f : 0.5f;
                imagenes[0] = checked;
                textCalidadImgNum.setAlpha(fAlpha);
                textCalidadImgNum.setEnabled(checked);
                bChange = true;
            }
        });

        switchImgCompleta = (Switch) findViewById(R.id.switchImgCompleta);
        switchImgCompleta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                float fAlpha = checked ? 1.0f : 0.5f;
                // Turning images off stores 0 images; turning them back on keeps the previous
                // count, or uses 1 if it was 0, so off then on gives 1.
                cantImg = checked ? (cantImg > 0 ? cantImg : 1) : 0;
                textCantImgNum.setText(String.valueOf(cantImg));
                imagenes[1] = checked;
                textCantImgNum.setAlpha(fAlpha);
                textCantImgNum.setEnabled(checked);
                textCalidadImgNum2.setAlpha(fAlpha);
                textCalidadImgNum2.setEnabled(checked);
                bChange = true;
            }
        });

        radioTitulares = (RadioButton) findViewById(R.id.radioTitulares);
        radioTitulares.setTypeface(mRobotoBold);
        radioCompleta = (RadioButton) findViewById(R.id.radioCompleta);
        radioCompleta.setTypeface(mRobotoBold);
        // The radios keep each other opposite: checking one unchecks the other, whose listener
        // then fires; setChecked does not notify when the state is unchanged, so the chain stops
        // after one hop.
        radioTitulares.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                radioCompleta.setChecked(!checked);
                setTitularesAlpha(checked);
            }
        });
        radioCompleta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                radioTitulares.setChecked(!checked);
                setCompletaAlpha(checked);
                // Only this listener sets bChange, but every mode change flips both radios, so it
                // runs whichever radio the user taps.
                bChange = true;
            }
        });

        OnSingleClickListener selectQuantity = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Shared by both sections' count views; newsMode decides which slot seeds the
                // dialog, which slot the result is stored in and which label shows it.
                int quant = cantNotic[newsMode];
                quantDialog = new NewsQuantDialog(wizardconfig5.this, quant, true, new NewsQuantDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(int quant) {
                        cantNotic[newsMode] = quant;
                        if (newsMode == ComService.NewsMode.eHeader.ordinal())
                            textCantNoticiasNum.setText( String.valueOf(quant) );
                         else
                            textCantNoticiasNum2.setText( String.valueOf(quant) );
                        bChange = true;
                    }
                });
                quantDialog.show();
            }
        };
        textCantNoticias.setOnClickListener(selectQuantity);
        textCantNoticiasNum.setOnClickListener(selectQuantity);
        textCantNoticias2.setOnClickListener(selectQuantity);
        textCantNoticiasNum2.setOnClickListener(selectQuantity);

        OnSingleClickListener selectCantImg = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Edits the full-mode image count only; headlines mode has no image count.
                imgDialog = new ImageQttyDialog(wizardconfig5.this, cantImg, 6, new ImageQttyDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(int quant) {
                        cantImg = quant;
                        textCantImgNum.setText( String.valueOf(cantImg) );
                        bChange = true;
                    }
                });
                imgDialog.show();
            }
        };
        textCantImg.setOnClickListener(selectCantImg);
        textCantImgNum.setOnClickListener(selectCantImg);

        OnSingleClickListener selectCalidadImg = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Works like the count picker: the active mode's quality seeds the dialog, and the
                // confirmed value is stored in that slot and shown as its label.
                calidadDialog = new ImageQltyDialog(wizardconfig5.this, calidadImg[newsMode], new ImageQltyDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(int calidad) {
                        calidadImg[newsMode] = calidad;
                        if (newsMode == ComService.NewsMode.eHeader.ordinal())
                            textCalidadImgNum.setText(getCalidadImagen(calidad));
                         else
                            textCalidadImgNum2.setText(getCalidadImagen(calidad));
                        bChange = true;
                    }
                });
                calidadDialog.show();
            }
        };
        textCalidadImg.setOnClickListener(selectCalidadImg);
        textCalidadImgNum.setOnClickListener(selectCalidadImg);
        textCalidadImg2.setOnClickListener(selectCalidadImg);
        textCalidadImgNum2.setOnClickListener(selectCalidadImg);

        // Same as the back buttons, but it moves forward to wizardconfig instead of wizardconfig4.
        btn_siguiente.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                proccessBack();
                if (save == false) {
                    Intent _next = new Intent(wizardconfig5.this, wizardconfig.class);
                    startActivity(_next);
                }
                wizardconfig5.this.finish();
            }
        });

        // Fill the other mode's controls first, then restore and show the current mode
        int currentMode = newsMode;
        // Each setActivityData call writes only its own mode's labels and switch, so calling it
        // for both modes fills the whole screen; the first call moves newsMode to the other mode
        // through the enable helpers and the radio listeners, hence the restore below.
        setActivityData(newsMode != ComService.NewsMode.eHeader.ordinal() ? ComService.NewsMode.eHeader.ordinal() : ComService.NewsMode.eFull.ordinal());
        newsMode = currentMode;
        // The second call leaves the stored mode's section enabled and its radio checked.
        setActivityData(newsMode);
        // The switch and radio listeners that fired while the screen was filled have set bChange;
        // clearing it means only user edits lead to a save.
        bChange = false;
    }

    /**
     * Enables the headlines section or dims it to alpha 0.5, and enabling makes headlines the
     * active mode; disabling leaves newsMode unchanged, since the other section's helper sets it.
     */
    private void setTitularesAlpha(boolean enable) {
        float fAlpha = enable ? 1.0f : 0.5f;
        if (enable) newsMode = ComService.NewsMode.eHeader.ordinal();
        textCantNoticias.setAlpha(fAlpha);
        textCantNoticias.setEnabled(enable);
        textImgTitular.setAlpha(fAlpha);
        textImgTitular.setEnabled(enable);
        textCalidadImg.setAlpha(fAlpha);
        textCalidadImg.setEnabled(enable);
        textCantNoticiasNum.setAlpha(fAlpha);
        textCantNoticiasNum.setEnabled(enable);
        textCalidadImgNum.setAlpha(fAlpha);
        textCalidadImgNum.setEnabled(enable);
        // The quality label is usable only when the section is enabled and its image switch is on,
        // which overrides the plain setting just above.
        if ( switchImgTitular.isChecked() && enable ) {
            textCalidadImgNum.setAlpha(1.0f);
            textCalidadImgNum.setEnabled( true );
        } else {
            textCalidadImgNum.setAlpha(0.5f);
            textCalidadImgNum.setEnabled( false );
        }
        switchImgTitular.setAlpha(fAlpha);
        switchImgTitular.setEnabled(enable);
    }

    /**
     * Mirrors setTitularesAlpha for the full-article section; enabling it makes full mode active.
     */
    private void setCompletaAlpha(boolean enable) {
        float fAlpha = enable ? 1.0f : 0.5f;
        if (enable) newsMode = ComService.NewsMode.eFull.ordinal();
        textCantNoticias2.setAlpha(fAlpha);
        textCantNoticias2.setEnabled(enable);
        textDescargarImg.setAlpha(fAlpha);
        textCantImg.setAlpha(fAlpha);
        textCantImg.setEnabled(enable);
        textCalidadImg2.setAlpha(fAlpha);
        textCalidadImg2.setEnabled(enable);
        textCantNoticiasNum2.setAlpha(fAlpha);
        textCantNoticiasNum2.setEnabled(enable);
        // Image count and quality stay dimmed unless the section is enabled and its image switch
        // is on.
        if ( switchImgCompleta.isChecked() && enable ) {
            textCantImgNum.setAlpha(1.0f);
            textCantImgNum.setEnabled( true );
            textCalidadImgNum2.setAlpha(1.0f);
            textCalidadImgNum2.setEnabled( true );
        } else {
            textCantImgNum.setAlpha(0.5f);
            textCantImgNum.setEnabled( false );
            textCalidadImgNum2.setAlpha(0.5f);
            textCalidadImgNum2.setEnabled( false );
        }
        switchImgCompleta.setAlpha(fAlpha);
        switchImgCompleta.setEnabled(enable);
    }

    /**
     * Shows one mode's stored values and enables its section; the parameter hides the field of the
     * same name, and values other than 0 and 1 change nothing.
     */
    private void setActivityData(int newsMode) {
        switch (newsMode) {
            case 0: {
                setTitularesAlpha(true);
                setCompletaAlpha(false);
                textCantNoticiasNum.setText(String.valueOf(cantNotic[0]));
                // If the state changes this fires the switch listener, which copies the value back
                // into imagenes[0] and sets bChange.
                switchImgTitular.setChecked(imagenes[0]);
                textCalidadImgNum.setText(getCalidadImagen(calidadImg[0]));
                // Setting the radios fires their listeners, which repeat the enable calls and set
                // newsMode again.
                radioTitulares.setChecked(true);
                radioCompleta.setChecked(false);
            }
            break;
            case 1: {
                setTitularesAlpha(false);
                setCompletaAlpha(true);
                textCantNoticiasNum2.setText(String.valueOf(cantNotic[1]));
                // The switch listener may adjust cantImg here, e.g. from 0 to 1 when images turn
                // on, so the count label is set after this call.
                switchImgCompleta.setChecked(imagenes[1]);
                textCantImgNum.setText(String.valueOf(cantImg));
                textCalidadImgNum2.setText(getCalidadImagen(calidadImg[1]));
                radioTitulares.setChecked(false);
                radioCompleta.setChecked(true);
            }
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

    @Override
    public void onBackPressed() {
        // Pending changes are still written after the base call, and as with the back buttons the
        // previous step opens only outside Save mode.
        super.onBackPressed();
        proccessBack();
        if (save == false) {
            startActivity(new Intent(this, wizardconfig4.class));
        }
        this.finish();
    }

    /**
     * Serialises the mode chosen by the radio buttons, not newsMode, and stores only that mode's
     * values; e.g. headlines with images on, 25 news and quality 1 gives "2;0;1;0;25;1".
     */
    private void proccessBack() {
        if (bChange == false) return;
        String profileData = "";
        editor = settings.edit();

        if (radioTitulares.isChecked()) {
            // Headlines mode has no image count, so 0 fills that position and keeps the field
            // order that onCreate parses.
            profileData = "0;" + (imagenes[0] ? "1" : "0") + ";0;" + cantNotic[0] + ";" + calidadImg[0];
        } else {
            profileData = "1;" + (imagenes[1] ? "1" : "0") + ";" + cantImg + ";" + cantNotic[1] + ";" + calidadImg[1];
        }
        // The "2;" prefix becomes parms[0] when read back, and onCreate ignores it.
        editor.putString("profile2", "2;" + profileData);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Maps a quality code to its Spanish label, 1 to Baja, 2 to Media and 3 to Alta; any other
     * value gives an empty string.
     */
    private String getCalidadImagen(int calidad) {
        String str = "";
        switch (calidad) {
            case 1: {
                str = "Baja";
            }
            break;
            case 2: {
                str = "Media";
            }
            break;
            case 3: {
                str = "Alta";
            }
            break;
        }
        return str;
    }
}
