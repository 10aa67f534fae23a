/*
 * Lets the user choose how news is downloaded: headlines only or full news. For the chosen mode it
 * also sets the news count, whether images are fetched and their quality, plus an image count for
 * full news. onCreate first seeds defaults. It then overrides them from the "profile3" preference
 * string, or, if that is empty, from the first profile row RepoDB returns for the eInternetDatos
 * mode. After wiring the widgets it pushes the values into them through setActivityData. Widget
 * listeners and dialog callbacks write straight into the shared fields and raise bChange. On back
 * or Next, proccessBack writes the selected mode's values into "profile3", and the Save extra
 * decides whether another wizard step is opened.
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

public class wizardconfig4 extends AppCompatActivity {

    public static final String MYPREFS = "mySharedPreferences";

    public enum CalidadImagen{
        eBaja,
        eMedia,
        eAlta
    }

    private ComService.ConnMode connMode = ComService.ConnMode.eNauta;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    private NewsQuantDialog quantDialog = null;
    private ImageQttyDialog imgDialog = null;
    private ImageQltyDialog calidadDialog = null;
    private RepoDB mRepoDB = null;
    private ProfileModel profileModel = null;
    private Typeface mRobotoBold;
    private Typeface mRobotoMedium;
    // index 0: headlines mode, index 1: full news mode
    private int[] cantNotic = new int[2];
    private boolean[] imagenes = new boolean[2];
    private int[] calidadImg = new int[2];
    /**
     * Image count for full-news mode only; headlines mode never reads it, and proccessBack writes
     * 0 in its place.
     */
    private int cantImg = 1;
    /**
     * Active mode, used directly as the index into cantNotic, imagenes and calidadImg; the radio
     * handlers, setTitularesAlpha, setCompletaAlpha and setActivityData all change it, so the
     * dialogs edit whichever mode is current.
     */
    private int newsMode = 1;
    /**
     * Read from the "Save" intent extra; when true the Next button is hidden and leaving the
     * screen only finishes it, without starting wizardconfig3 or wizardconfig5.
     */
    private boolean save = false;
    /**
     * Dirty flag raised by every handler; proccessBack writes nothing while it is false.
     */
    private boolean bChange = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProcessMessage.adjustFontScale( getResources().getConfiguration(), this );

        setContentView(R.layout.activity_wizardconfig4);

        ProcessMessage.ChangeColorStatusBar(this);
        ProcessMessage.transparentStatusAndNavigation(this);

        settings = getApplicationContext().getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);

        // Defaults used when nothing is saved: 30 headlines without pictures, 20 full news with
        // pictures, one image, and quality 1, which getCalidadImagen shows as "Baja".
        cantNotic[0]= 30;
        cantNotic[1]= 20;
        imagenes[0] = false;
        imagenes[1] = true;
        cantImg = 1;
        calidadImg[0] = 1;
        calidadImg[1] = 1;

        if(mRepoDB == null){
            mRepoDB = new RepoDB(this);
        }

        // The saved string has six fields, e.g. "3;1;1;2;20;3" means mode 1, images on, 2 images,
        // 20 news, quality 3; field 0 is the constant prefix proccessBack writes and is not
        // checked here.
        String profileName = settings.getString("profile3", "");

        if(profileName.length() > 0){
            String[] profArray = profileName.split(";");

            // Only the saved mode's slot is loaded and the other mode keeps its defaults; in
            // headlines mode field 3 is skipped because proccessBack stores 0 there.
            if(profArray[1].equals("0")){
                newsMode = 0;
                imagenes[0] = profArray[2].equals("1");
                cantNotic[0] = Integer.valueOf(profArray[4]);
                calidadImg[0] = Integer.valueOf(profArray[5]);
            }
            else{
                newsMode = 1;
                imagenes[1] = profArray[2].equals("1");
                cantImg = Integer.valueOf(profArray[3]);
                cantNotic[1] = Integer.valueOf(profArray[4]);
                calidadImg[1] = Integer.valueOf(profArray[5]);
            }

        }
        else{
            // No saved string yet, so the stored profile for the eInternetDatos connection mode is
            // used instead, looked up by that mode's ordinal.
            List<ProfileModel> profileList = mRepoDB.ReadTableProfile(ComService.ConnMode.eInternetDatos.ordinal());

            if(profileList != null)profileModel = profileList.get(0);

            if(profileModel != null) {
                newsMode = profileModel.News_Mode;
                if(newsMode == 0){
                    cantNotic[0] = profileModel.New_Count;
                    // Any positive header picture mode turns images on.
                    imagenes[0] = profileModel.News_Header_Pic_Mode > 0;
                    calidadImg[0] = profileModel.Media_qlt;
                }
                else{
                    cantNotic[1] = profileModel.New_Count;
                    imagenes[1] = profileModel.News_Header_Pic_Mode > 0;
                    calidadImg[1] = profileModel.Media_qlt;
                    // The detail field gives the image count.
                    cantImg = profileModel.News_Detail_Pic_Mode;
                }

            }
        }

        mRobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");
        mRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Medium.ttf");

        // button back
        OnSingleClickListener oclBack = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                proccessBack();

                // During the wizard, back reopens the previous step explicitly before finishing;
                // with save set, finishing alone returns to whatever started this screen.
                if(!save) {
                    Intent myIntent = new Intent(wizardconfig4.this, wizardconfig3.class);
                    startActivity(myIntent);
                }
                finish();
            }
        };

        AppCompatImageButton imBack = (AppCompatImageButton) findViewById(R.id.btn_back);
        imBack.setOnClickListener(oclBack);
        Button btnBackExtra = (Button)findViewById(R.id.btn_back_extra);
        btnBackExtra.setOnClickListener(oclBack);

        TextView textStatus = (TextView) findViewById(R.id.textStatus);
        textStatus.setTypeface(mRobotoBold);

        TextView textTitle = (TextView) findViewById(R.id.textTitle1);
        textTitle.setTypeface(mRobotoBold);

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

        btn_siguiente = (Button)findViewById(R.id.btn_siguiente);
        btn_siguiente.setTypeface(mRobotoMedium);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            save = extras.getBoolean("Save");
        }

        if(save){
            btn_siguiente.setVisibility(View.GONE);
        }

        switchImgTitular = (Switch) findViewById(R.id.switchImgTitular);

        switchImgTitular.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This switch only governs the headlines quality value; the other headlines
                // widgets are enabled or dimmed by setTitularesAlpha.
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

                // Turning images on resets the count to 1 and turning them off sets it to 0,
                // discarding any count chosen in the dialog.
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

        radioTitulares = (RadioButton)findViewById(R.id.radioTitulares);
        radioTitulares.setTypeface(mRobotoBold);

        radioCompleta = (RadioButton)findViewById(R.id.radioCompleta);
        radioCompleta.setTypeface(mRobotoBold);

        radioTitulares.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps the two radio buttons exclusive by hand; the echo back into this listener
                // stops because setChecked with an unchanged state does not notify listeners.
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


        // Config Quantity
        OnSingleClickListener oclQuant = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The dialog opens on the active mode's count, and the confirmed value goes back
                // into the same slot and updates only that mode's label.
                int newsQuantity = cantNotic[newsMode];

                quantDialog = new NewsQuantDialog(wizardconfig4.this, newsQuantity, true, new NewsQuantDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(int i) {
                        cantNotic[newsMode] = i;
                        if(newsMode == 0) {
                            textCantNoticiasNum.setText(String.valueOf(i));
                        }
                        else{
                            textCantNoticiasNum2.setText(String.valueOf(i));
                        }

                        bChange = true;
                    }
                });
                quantDialog.show();
            }
        };

        textCantNoticias.setOnClickListener(oclQuant);
        textCantNoticiasNum.setOnClickListener(oclQuant);
        textCantNoticias2.setOnClickListener(oclQuant);
        textCantNoticiasNum2.setOnClickListener(oclQuant);


        // Config Cant Images
        OnSingleClickListener oclImgQtty = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The dialog is seeded with the current full-news image count and its confirmed
                // value replaces cantImg.
                imgDialog = new ImageQttyDialog(wizardconfig4.this, cantImg, 6, new ImageQttyDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(int cant) {
                        cantImg = cant;
                        textCantImgNum.setText(String.valueOf(cantImg));

                        bChange = true;
                    }
                });

                imgDialog.show();
            }
        };

        textCantImg.setOnClickListener(oclImgQtty);
        textCantImgNum.setOnClickListener(oclImgQtty);


        // Config Image Quality
        OnSingleClickListener oclImgQlty = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                calidadDialog = new ImageQltyDialog(wizardconfig4.this, calidadImg[newsMode],
                        new ImageQltyDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(int i) {
                        // Quality is kept as a number per mode; the label shown is its text from
                        // getCalidadImagen.
                        calidadImg[newsMode] = i;
                        if(newsMode == 0) {
                            textCalidadImgNum.setText(getCalidadImagen(i));
                        }
                        else{
                            textCalidadImgNum2.setText(getCalidadImagen(i));
                        }
                        bChange = true;
                    }
                });

                calidadDialog.show();
            }
        };

        textCalidadImg.setOnClickListener(oclImgQlty);
        textCalidadImgNum.setOnClickListener(oclImgQlty);
        textCalidadImg2.setOnClickListener(oclImgQlty);
        textCalidadImgNum2.setOnClickListener(oclImgQlty);

        // button siguiente
        btn_siguiente.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Pending changes are saved before navigating, in the same order as in the back
                // handlers.
                proccessBack();

                if(!save) {
                    Intent myIntent = new Intent(wizardconfig4.this, wizardconfig5.class);
                    startActivity(myIntent);
                }
                finish();
            }
        });

        // The first call fills the inactive mode's labels, but its setXAlpha(true) and radio
        // changes move newsMode to that mode. So the current value is restored before the second
        // call enables and checks the active mode, leaving the inactive one dimmed.
        int currentNewsMode = newsMode;

        int otherNewsMode = newsMode != 0 ? 0 : 1;

        setActivityData(otherNewsMode);

        newsMode = currentNewsMode;

        setActivityData(newsMode);

        // The setup calls above fired the change listeners; clearing the flag here means that
        // opening and leaving the screen without edits saves nothing.
        bChange = false;
    }

    /**
     * Enables or dims all headlines widgets together, and when enabling also makes headlines the
     * active mode via the eHeader ordinal. The quality value is enabled only when the mode is
     * enabled and its picture switch is on.
     */
    private void setTitularesAlpha(boolean enabled){
        float alphaFloat = enabled ? 1.0f : 0.5f;

        if(enabled) newsMode = ComService.NewsMode.eHeader.ordinal();
        textCantNoticias.setAlpha(alphaFloat);
        textCantNoticias.setEnabled(enabled);

        textImgTitular.setAlpha(alphaFloat);
        textImgTitular.setEnabled(enabled);

        textCalidadImg.setAlpha(alphaFloat);
        textCalidadImg.setEnabled(enabled);

        textCantNoticiasNum.setAlpha(alphaFloat);
        textCantNoticiasNum.setEnabled(enabled);

        if(switchImgTitular.isChecked() && enabled) {
            textCalidadImgNum.setAlpha(1.0f);
            textCalidadImgNum.setEnabled(true);
        }
        else{
            textCalidadImgNum.setAlpha(0.5f);
            textCalidadImgNum.setEnabled(false);
        }

        switchImgTitular.setAlpha(alphaFloat);
        switchImgTitular.setEnabled(enabled);
    }

    /**
     * Full-news counterpart of setTitularesAlpha: both the image count and its quality are tied to
     * switchImgCompleta, and textDescargarImg is only dimmed, never disabled.
     */
    private void setCompletaAlpha(boolean enabled){
        float alphaFloat = enabled ? 1.0f : 0.5f;

        if(enabled) newsMode = ComService.NewsMode.eFull.ordinal();
        textCantNoticias2.setAlpha(alphaFloat);
        textCantNoticias2.setEnabled(enabled);

        textDescargarImg.setAlpha(alphaFloat);

        textCantImg.setAlpha(alphaFloat);
        textCantImg.setEnabled(enabled);

        textCalidadImg2.setAlpha(alphaFloat);
        textCalidadImg2.setEnabled(enabled);

        textCantNoticiasNum2.setAlpha(alphaFloat);
        textCantNoticiasNum2.setEnabled(enabled);

        if(switchImgCompleta.isChecked() && enabled) {
            textCantImgNum.setAlpha(1.0f);
            textCantImgNum.setEnabled(true);
            textCalidadImgNum2.setAlpha(1.0f);
            textCalidadImgNum2.setEnabled(true);
        }
        else{
            textCantImgNum.setAlpha(0.5f);
            textCantImgNum.setEnabled(false);
            textCalidadImgNum2.setAlpha(0.5f);
            textCalidadImgNum2.setEnabled(false);
        }

        switchImgCompleta.setAlpha(alphaFloat);
        switchImgCompleta.setEnabled(enabled);
    }

    private Button btn_siguiente;
    private TextView textCantNoticias;
    private TextView textImgTitular;
    private TextView textCalidadImg;
    private TextView textCantNoticias2;
    private TextView textCantNoticiasNum;
    private TextView textCalidadImgNum;
    private TextView textDescargarImg;
    private TextView textCantImg;
    private TextView textCalidadImg2;
    private TextView textCantNoticiasNum2;
    private TextView textCantImgNum;
    private TextView textCalidadImgNum2;

    private Switch switchImgTitular;
    private Switch switchImgCompleta;
    private RadioButton radioTitulares;
    private RadioButton radioCompleta;

    /**
     * Writes one mode's stored values into its widgets and selects that mode; arguments other than
     * 0 and 1 do nothing. The switch and radio states set here fire their listeners, which raise
     * bChange and may rewrite imagenes, cantImg and newsMode.
     */
    private void setActivityData(int activeNewsMode){

        switch (activeNewsMode){
            case 0:
                setTitularesAlpha(true);
                setCompletaAlpha(false);

                textCantNoticiasNum.setText(String.valueOf(cantNotic[0]));
                switchImgTitular.setChecked(imagenes[0]);
                textCalidadImgNum.setText(getCalidadImagen(calidadImg[0]));

                radioTitulares.setChecked(true);
                radioCompleta.setChecked(false);
                break;
            case 1:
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
            default:
                break;
        }
    }

    private void setPageWizard(ComService.ConnMode connMode){

        switch (connMode){
            case eInternetDatos:
                break;
            case eNauta:
                break;
        }
    }

    @Override
    public  void onResume(){

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after the default back handling, then saves and navigates the same way as the
        // on-screen back buttons.
        proccessBack();

        if(!save) {
            Intent myIntent = new Intent(this, wizardconfig3.class);
            startActivity(myIntent);
        }
        finish();
    }

    /**
     * Builds the profile from whichever radio is checked, not from newsMode. Example: headlines
     * with pictures off, 30 news and quality 1 is stored as "3;0;0;0;30;1"; apply() writes it
     * without waiting for the result.
     */
    private void proccessBack(){
        if(!bChange) return;

        editor = settings.edit();

        String profileName = radioTitulares.isChecked() ?
                "0;"+(imagenes[0] ? "1" : "0")+";0;"+cantNotic[0]+";"+calidadImg[0]
                : "1;"+(imagenes[1] ?  "1" : "0")+";"+cantImg+";"+cantNotic[1]+";"+calidadImg[1];

        editor.putString("profile3", "3;"+profileName);
        editor.apply();

    }

    /**
     * Maps quality 1, 2 and 3 to the labels shown on screen; any other value yields an empty
     * label.
     */
    private String getCalidadImagen(int calImage){
        String strImage = "";

        switch (calImage){
            case 1:
                strImage = "Baja";
                break;
            case 2:
                strImage = "Media";
                break;
            case 3:
                strImage = "Alta";
                break;
        }

        return strImage;
    }
}
