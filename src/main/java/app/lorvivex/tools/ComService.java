/*
 * Sends one request per call to a backend, either over HTTP or through a mail-based channel, then
 * applies the reply to the local database, to global state and to the screen. SendBackend picks
 * the channel. On the HTTP path getUrlJson builds and signs the body in jsonData and serviceTask
 * posts it. On the mail path processByEmail runs mailTask with the stored mail credentials. Both
 * callbacks end in ProcessResult, which runs the parser for the TypeCommand and then starts image
 * downloads or moves to another activity. Parsers share the per-instance sync flags and the mTask
 * image lists, and a static listener receives the sync bitmask.
 */
package app.lorvivex.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ProgressBar;

import app.lorvivex.R;
import app.lorvivex.dialog.NautaDialog;
import app.lorvivex.model.AgencyModel;
import app.lorvivex.model.AgencyPicModel;
import app.lorvivex.model.CategoryModel;
import app.lorvivex.model.NewsModel;
import app.lorvivex.model.PicsEntityModel;
import app.lorvivex.model.ProfileModel;
import app.lorvivex.model.PublicityCatModel;
import app.lorvivex.model.PublicityModel;
import app.lorvivex.model.PublicityPicsModel;
import app.lorvivex.model.SubcategoryModel;
import app.lorvivex.model.SyncModel;
import app.lorvivex.model.UserinfoModel;
import app.lorvivex.model.downAgencyParams;
import app.lorvivex.model.downParams;
import app.lorvivex.model.getnewsData;
import app.lorvivex.model.getnewsdetailsData;
import app.lorvivex.model.registerData;
import app.lorvivex.model.serviceResult;
import app.lorvivex.model.taskParams;
import app.lorvivex.tables.RepoDB;
import app.lorvivex.task.downloadTask;
import app.lorvivex.task.downpicsAgencyTask;
import app.lorvivex.task.internetTask;
import app.lorvivex.task.mailTask;
import app.lorvivex.task.serviceTask;
import app.lorvivex.ui.config;
import app.lorvivex.ui.main;
import app.lorvivex.ui.newsdetail;
import app.lorvivex.ui.validation;
import app.lorvivex.ui.wizardconfig3;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves a single activity context, and the methods cast that context to Activity
 * (and sometimes to main) when they show dialogs or finish screens. Request state is kept in
 * fields between sending and the asynchronous reply, so a second SendBackend on the same instance
 * before the first reply arrives overwrites mObject, connModeNow and jsonData.
 */
public class ComService {

    /**
     * Cached user record, re-read from RepoDB or DataGlobal by the steps that need it, so it holds
     * whatever the last such step loaded.
     */
    private UserinfoModel userinfoModel = null;

    private Context mContext;

    /**
     * Channel chosen for the request in flight. It is reset to none at the start of SendBackend.
     * Its ordinal is sent as "conn" and used as the profile key, and eNauta makes the parsers read
     * images from the mail lists instead of queuing downloads.
     */
    private ConnMode connModeNow = ConnMode.none;

    private ProgressBar mProgressBar;

    /**
     * Kept after the mail request finishes because ProcessGetNews, ProcessGetNewsPics and
     * ProcessSyncAll read its image and name lists to attach pictures that came with the mail
     * reply.
     */
    private mailTask mTask;

    private Gson gson;

    /**
     * Request body written by getUrlJson and read by the serviceTask call that follows, so
     * getUrlJson must run before that execute call.
     */
    private String jsonData;

    /**
     * Last parse or write error message, read through GetMessageError.
     */
    private String msgError;

    /**
     * Quality handed to downloadTask, taken from the profile row for the current connection mode
     * just before each download starts.
     */
    private MediaQuality medQlty = MediaQuality.none;

    private internetTask iTask;

    private serviceTask stask;

    /**
     * Network snapshot from ProcessMessage.getNetworkState. Only the "haveMobile" entry is read,
     * parsed as a boolean string, so a missing key counts as false.
     */
    private Map<String,String> networkState;

    /**
     * Static, so one listener set through setSyncResponseListener is shared by every ComService
     * instance and receives the bitmask that ProcessGetNews builds.
     */
    static SyncResponseListener syncHandler;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Payload of the current request, kept so the mail callback can pass it to ProcessResult after
     * beginprocByMail has run.
     */
    private Object mObject;

    private SharedPreferences settings;
    /**
     * Name of the private preferences file that holds the mail credentials and the pending profile
     * keys.
     */
    public static final String MYPREFS = "mySharedPreferences";
    private SharedPreferences.Editor editor;

    private RepoDB mRepoDB;

    private NautaDialog nautaDialog = null;

    /**
     * True when the http_ssl string resource equals "S", which selects the https scheme for every
     * URL built here.
     */
    private boolean http_ssl;
    // SYNC ALL
    private boolean bSync_All = false;
    /**
     * Set by ProcessGetNews when the server's category version differs from the stored one, and
     * cleared when an eSyncAll body is built. Together with the two flags below it decides the
     * bits passed to the sync listener.
     */
    private boolean bSync_Categ = false;
    private boolean bSync_Subcateg = false;
    private boolean bSync_Agencias = false;
    /**
     * Set while ProcessSyncAll finds new categories or subcategories. strSyncAdd collects the text
     * for the notice, and ProcessResult clears both after showing it.
     */
    private boolean bSync_Add = false;
    private String strSyncAdd = "";

    /**
     * Read once from DataGlobal in the constructor. 0 probes the internet and falls back to mail
     * on mobile data, 1 probes the internet with no fallback, and any other value goes straight to
     * the mail channel.
     */
    private int connModeForce;


    /**
     * Registration modes. Only eUsrPass is tested here: with it, a new account is created inactive
     * and the user is sent to validation.
     */
    public enum RegMode {
        none,
        eFree,
        eUsrPass,
        eOnlyBack,
        eFacebook,
        eGoogle
    }

    public enum NewsMode {
        eHeader,
        eFull
    }

    public enum PicMode {
        eNoPic,
        eOnePic
    }

    public enum TextSize {
        None,
        eShort,
        eMedium,
        eLarge
    }

    /**
     * The ordinal is the wire value of "conn" and the profile lookup key: none 0, eNauta 1,
     * eInternetWifi 2, eInternetDatos 3. Reordering these constants changes what the server and
     * the profile table receive.
     */
    public enum ConnMode {
        none,
        eNauta,
        eInternetWifi,
        eInternetDatos
    }

    /**
     * Indexed by the profile's Media_qlt through values(), so a stored value must be 0 to 3. With
     * 2, for example, the quality is eMedium, and 4 would throw ArrayIndexOutOfBoundsException.
     */
    public enum MediaQuality {
        none,
        eLow,
        eMedium,
        eHigh
    }

    /**
     * Selects the endpoint and body in getUrlJson and the handler in ProcessResult. The type of
     * the object passed to SendBackend must match the command, because each case casts it.
     */
    public enum TypeCommand {
        eRegister,
        eValidated,
        eSendValidCode,
        eUpdateProfile,
        eGetNews,
        eResetPassword,
        eGetNewsDetails,
        eGetNewsPic,
        eSyncAll
    }


    /**
     * Receives the bitmask built in ProcessGetNews: 1 for categories, 2 for subcategories, 4 for
     * agencies, summed.
     */
    public interface SyncResponseListener{
        void onEvent(int result);
    }

    /**
     * mContext must be an Activity for the dialog and finish calls later on. The mRepoDB instance
     * is used for every read and write.
     */
    public ComService(Context mContext, ProgressBar mProgressBar, RepoDB mRepoDB){

        this.mContext = mContext;

        this.mProgressBar = mProgressBar;

        this.mRepoDB = mRepoDB;

        // The comparison is exact and case-sensitive, so only "S" turns https on.
        http_ssl = mContext.getText(R.string.http_ssl).toString().equals("S");

        gson = new Gson();

        settings = this.mContext.getApplicationContext().getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);

        // Read only here, so a change to the global connection mode affects instances created
        // afterwards, not this one.
        connModeForce = DataGlobal.getConnMode();
    }

    /**
     * Replaces any earlier listener for all instances. Passing null turns the callback off.
     */
    public static void setSyncResponseListener(SyncResponseListener listener)
    {
        syncHandler = listener;
    }

    /**
     * Does nothing when no listener is set, so sync changes are still saved to the database but
     * nobody is told.
     */
    protected void syncResponse(int mode) {

        if(syncHandler != null)
            syncHandler.onEvent(mode);
    }

    /**
     * Entry point for every command. It checks connectivity, picks HTTP or mail according to
     * connModeForce and the keepAlive probe, and sends. Replies come back asynchronously through
     * the task listeners into ProcessResult or ShowErrors. The refresh layout, when given, is
     * stopped on every outcome of the HTTP path; without it the main activity's progress bar is
     * hidden instead.
     */
    public void SendBackend(final TypeCommand command, final Object object, final SwipeRefreshLayout mSwipeRefreshLayout) {

        if (mContext == null)
            return;

        this.mObject = object;

        this.mSwipeRefreshLayout = mSwipeRefreshLayout;

        // Reset so a mode left over from an earlier request cannot leak into the URL body or the
        // profile lookup.
        this.connModeNow = ConnMode.none;

        if (ProcessMessage.isOnline(mContext)) {

            // Modes 0 and 1 first probe the server with keepAlive. Any other forced mode skips
            // HTTP and goes to the mail branch below.
            if(connModeForce == 0 || connModeForce == 1) {

                // The snapshot is taken before the probe starts and read inside its callback to
                // tell mobile data from Wi-Fi.
                this.networkState = ProcessMessage.getNetworkState(mContext);

                this.iTask = null;
                this.iTask = new internetTask(this.mProgressBar);

                iTask.setInternetResponseListener(null);
                // The listener is cleared and then set again, so only this callback handles the
                // probe result.
                iTask.setInternetResponseListener(new internetTask.InternetResponseListener() {
                    public void onEvent(boolean success) {
                        if (success) {

                            // Mobile data takes priority: with both mobile and Wi-Fi reported, the
                            // mode becomes eInternetDatos and "conn" is sent as 3.
                            if (Boolean.parseBoolean(networkState.get("haveMobile"))) {

                                connModeNow = ConnMode.eInternetDatos;
                            }
                            else {

                                connModeNow = ConnMode.eInternetWifi;
                            }

                            // getUrlJson must run here, after connModeNow is set, because it
                            // writes the mode's ordinal into jsonData, which the execute call
                            // below sends.
                            String url = getUrlJson(command, connModeNow, object);

                            stask = null;
                            stask = new serviceTask(mProgressBar, "", "", mContext);
                            stask.setServiceResponseListener(null);
                            stask.setServiceResponseListener(new serviceTask.ServiceResponseListener() {

                                public void onEvent(serviceResult result) {

                                    if (result != null) {

                                        // Types "1000" and "1003" are server errors. Their text is
                                        // shown and ProcessError resets the news refresh state.
                                        // Any other type, including "2" and "1005", counts as
                                        // success.
                                        if (result.getType().equals("1000") || result.getType().equals("1003")) {

                                            // For the send-code command only, "1003" is reported
                                            // as an unknown user and the server text is replaced.
                                            if (result.getType().equals("1003") && command == TypeCommand.eSendValidCode) {

                                                result.setText("No existe el usuario");
                                            }

                                            ShowErrors("Error", result.getText());

                                            ProcessError(command);

                                            if (mSwipeRefreshLayout != null) {

                                                mSwipeRefreshLayout.setRefreshing(false);
                                            } else {

                                                showProgressBar(mContext);
                                            }
                                        } else {

                                            // Type "1005" on registration jumps to validation and
                                            // ends the callback before ProcessResult. Type "2"
                                            // marks an account that already exists, which makes
                                            // ProcessResult create it active.
                                            boolean bRegExists = false;

                                            if (command == TypeCommand.eRegister) {

                                                if (result.getType().equals("1005")) {

                                                    Intent iHome = new Intent(mContext, validation.class);
                                                    mContext.startActivity(iHome);
                                                    ((Activity) mContext).finish();

                                                    return;
                                                } else if (result.getType().equals("2")) {

                                                    bRegExists = true;
                                                }
                                            }

                                            ProcessResult(command, result.getResult(), bRegExists, object);

                                            if (mSwipeRefreshLayout != null) {

                                                mSwipeRefreshLayout.setRefreshing(false);
                                            } else {

                                                showProgressBar(mContext);
                                            }
                                        }
                                    } else {

                                        ShowErrors("Error de conexión", mContext.getText(R.string.error_conection_datos).toString());

                                        ProcessError(command);

                                        if (mSwipeRefreshLayout != null) {

                                            mSwipeRefreshLayout.setRefreshing(false);
                                        } else {

                                            showProgressBar(mContext);
                                        }
                                    }
                                }
                            });

                            stask.execute(new taskParams(url, jsonData));
                        }
                        else {

                            // The probe failed. Only with mobile data and connModeForce 0 does the
                            // request fall back to mail; Wi-Fi, or forced mode 1, ends in an
                            // error.
                            if (Boolean.parseBoolean(networkState.get("haveMobile"))) {

                                if (connModeForce == 0) {

                                    connModeNow = ConnMode.eNauta;

                                    beginprocByMail(command);
                                }
                                else {

                                    ShowErrors("Error", "No hay conexión a Internet");

                                    if (mSwipeRefreshLayout != null) {

                                        mSwipeRefreshLayout.setRefreshing(false);
                                    } else {

                                        showProgressBar(mContext);
                                    }
                                }
                            }
                            else {

                                ShowErrors("Error", "No hay conexión a Internet");

                                if (mSwipeRefreshLayout != null) {

                                    mSwipeRefreshLayout.setRefreshing(false);
                                } else {

                                    showProgressBar(mContext);
                                }
                            }
                        }
                    }
                });

                String url = (http_ssl ? "https://" : "http://") + mContext.getText(R.string.hostname).toString();
                url += "/api/keepAlive.json";
                iTask.execute(new taskParams(url, null));
            }
            else {

                // Forced mail mode, set before beginprocByMail so the parsers treat the reply as a
                // Nauta reply.
                connModeNow = ConnMode.eNauta;

                beginprocByMail(command);
            }
        }
        else {

            // The device is offline, so neither channel is tried and only the refresh indicator is
            // stopped.
            ShowErrors("Error", mContext.getText(R.string.error_conection).toString());

            if (mSwipeRefreshLayout != null) {

                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Calls main.showProgressBar(false), which hides the bar; for any other activity it does
     * nothing.
     */
    private void showProgressBar(Context context) {

        if (context instanceof main) {

            main mainAct = (main) context;

            mainAct.showProgressBar(false);
        }
    }

    /**
     * Registration opens NautaDialog so the user can enter mail details, which ends this call.
     * Other commands load the mail credentials and call processByEmail only when both an address
     * and a password are found.
     */
    private void beginprocByMail(TypeCommand command) {

        if (command == TypeCommand.eRegister) {

            Activity activity = (Activity) this.mContext;

            // Guards against showing a dialog on a finishing activity, which would fail to attach
            // a window.
            if (activity != null && !activity.isFinishing()) {

                nautaDialog = new NautaDialog(this.mContext,false);
                nautaDialog.show();
            }
        }
        else {

            String emailnauta, passnauta;

            // The user table is read first so getUserinfoModel returns current data. Each
            // credential then falls back on its own to the preference keys "emailnauta" and
            // "passnauta" when the stored field is null or empty.
            mRepoDB.ReadTableUserInfo();

            userinfoModel = mRepoDB.getUserinfoModel();

            if (userinfoModel != null) {

                emailnauta = userinfoModel.EmailNauta;
                passnauta = userinfoModel.Passnauta;

                if (emailnauta == null || emailnauta.length() == 0)
                    emailnauta = settings.getString("emailnauta", "");

                // The stored password preference is passed through ProcessMessage.decryptSecret
                // before use; an absent key yields "" as the input.
                if (passnauta == null || passnauta.length() == 0)
                    passnauta = ProcessMessage.decryptSecret(settings.getString("passnauta", ""));
            } else {

                emailnauta = settings.getString("emailnauta", "");
                passnauta = ProcessMessage.decryptSecret(settings.getString("passnauta", ""));
            }

            // Null and empty credentials are both rejected, and the user is asked to complete the
            // profile.
            if (emailnauta == null || emailnauta.length() == 0 || passnauta == null || passnauta.length() == 0) {

                ShowErrors("Error", " No se cuenta con los datos del Nauta \nDiríjase a Editar Perfil");

                if(mSwipeRefreshLayout != null){

                    mSwipeRefreshLayout.setRefreshing(false);
                }
            } else {

                processByEmail(command,emailnauta, passnauta);
            }
        }
    }

    /**
     * Lets the caller reach the registration dialog opened by beginprocByMail. It stays null until
     * a mail registration has started.
     */
    public NautaDialog getNautaDialog() {

        return this.nautaDialog;
    }

    /**
     * Runs mailTask with the given credentials and the command and payload from mObject. The
     * callback treats any non-empty text or type "1000" as an error. On success it calls
     * ProcessResult with the stored payload, and registration with type "1005" moves to validation
     * first. mTask stays set after completion for the parsers.
     */
    public void processByEmail(final TypeCommand command, String emailnauta, String passnauta) {

        mTask = null;

        mTask = new mailTask(mContext, mProgressBar, mRepoDB, emailnauta, passnauta);

        mTask.setServiceResponseListener(new mailTask.ServiceResponseListener() {

            public void onEvent(serviceResult result) {

                if (result != null) {

                    if (command == TypeCommand.eRegister && result.getType().equals("1005")) {

                        mContext.startActivity(new Intent(mContext, validation.class));
                        ((Activity) mContext).finish();
                        return;
                    }

                    // Any message text counts as an error here, unlike the HTTP callback, which
                    // decides by type alone.
                    if(result.getText().length() > 0 || result.getType().equals("1000")) {

                        ShowErrors("Error", result.getText());

                        if(mSwipeRefreshLayout != null){

                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                    else {

                        boolean bRegExists = false;

                        if (command == TypeCommand.eRegister) {

                            if (result.getType().equals("2")) {

                                bRegExists = true;
                            }
                        }

                        ProcessResult(command, result.getResult(), bRegExists, mObject);

                        if(mSwipeRefreshLayout != null){

                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                } else {

                    ShowErrors("Error", "No se recibió respuesta del servidor.\n Intente nuevamente");

                    if(mSwipeRefreshLayout != null){

                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });

        // mObject must already hold the payload: SendBackend sets it, but a direct caller of this
        // public method relies on an earlier SendBackend.
        mTask.execute(command, mObject);
    }

    /**
     * Returns the endpoint URL for the command and, as a side effect, sets jsonData to the signed
     * request body. Each case casts object to the type the command expects. A JSONException leaves
     * jsonData as it was, so a stale body from an earlier call can be sent.
     */
    private String getUrlJson(TypeCommand command, ConnMode connMode, Object object) {

        String url;

        url = (this.http_ssl ? "https://" : "http://") + mContext.getText(R.string.hostname).toString();
        url += "/api/";

        switch (command) {

            case eRegister:

                url += "u_reg.json";

                // The registration body comes from CreateJson with the current mode and the
                // registerData payload.
                CreateJson cJson = new CreateJson(mContext, this.mRepoDB);

                jsonData = cJson.CreateJsonRegister(connMode, object);

                break;

            case eValidated:

                url += "u_sacod.json";

                try {

                    // The payload is a String[] of {user, code}. A shorter array throws
                    // ArrayIndexOutOfBoundsException, which the JSONException catch does not
                    // handle.
                    String uservacod[] = (String[]) object;

                    JSONObject bdyE = new JSONObject();
                    bdyE.put("usr", uservacod[0]);
                    bdyE.put("acod", uservacod[1]);

                    JSONObject json = new JSONObject();
                    // Every body has "conn" as the mode ordinal, so a Wi-Fi request sends 2, next
                    // to "bdy" with the command fields.
                    json.put("conn", connMode.ordinal());
                    json.put("bdy", bdyE);
                    jsonData = json.toString();
                } catch (JSONException e) {
                }

                break;

            case eSendValidCode:

                url += "u_gacod.json";

                try {

                    // Only element 0, the user, is sent. The array length is read again in
                    // ProcessResult to choose how the user is notified.
                    String uservacod[] = (String[]) object;

                    JSONObject bdyE = new JSONObject();
                    bdyE.put("usr", uservacod[0]);

                    JSONObject json = new JSONObject();
                    json.put("conn", connMode.ordinal());
                    json.put("bdy", bdyE);
                    jsonData = json.toString();
                } catch (JSONException e) {
                }

                break;

            case eUpdateProfile:

                url += "u_uppf.json";

                try {

                    // The caller's JSONObject is changed in place by adding "conn", and that same
                    // object becomes the body.
                    JSONObject json = (JSONObject) object;
                    json.put("conn", connMode.ordinal());

                    jsonData = json.toString();
                } catch (JSONException e) {
                }

                break;

            case eGetNews:

                url += "g_news.json";

                CreateJson statusJson = new CreateJson(mContext, this.mRepoDB);

                try {

                    // "subc" is the user's subcategory ids. "lstmsg" and "lstpub" mark what was
                    // last received, and "nwssta" and "pubsta" carry local status built by
                    // CreateJson.
                    getnewsData getnews = (getnewsData) object;

                    JSONObject bdyE = new JSONObject();
                    bdyE.put("subc", new JSONArray(getnews.getSubcategUser()));
                    bdyE.put("lstmsg", getnews.getLastmsg());
                    bdyE.put("lstpub", getnews.getLastpub());
                    bdyE.put("nwssta", statusJson.CreateJsonGetNews());
                    bdyE.put("pubsta", statusJson.CreateJsonGetNewsPub());
                    bdyE.put("hlpreq", new JSONArray());

                    JSONObject json = new JSONObject();
                    json.put("id", getnews.getId());
                    json.put("conn", connMode.ordinal());
                    json.put("bdy", bdyE);
                    jsonData = json.toString();
                } catch (JSONException e) {
                }

                break;

            case eGetNewsDetails:

                url += "g_nwsdet.json";

                getnewsdetailsData getnewsdetails = (getnewsdetailsData) object;

                try {

                    JSONObject bdyE = new JSONObject();
                    bdyE.put("idnws", new JSONArray(getnewsdetails.getIdnws()));
                    bdyE.put("lstmsg", getnewsdetails.getLstmsg());
                    bdyE.put("lstpub", getnewsdetails.getLstpub());
                    // One empty object is used for both "nwssta" and "pubsta", so both serialize
                    // as {}.
                    JSONObject ss = new JSONObject();
                    bdyE.put("nwssta", ss);
                    bdyE.put("pubsta", ss);
                    bdyE.put("hlpreq", new JSONArray());

                    JSONObject json = new JSONObject();
                    json.put("id", getnewsdetails.getId());
                    json.put("conn", connMode.ordinal());
                    json.put("bdy", bdyE);
                    jsonData = json.toString();
                } catch (JSONException e) {
                }

                break;

            case eGetNewsPic:

                url += "g_nwspic.json";

                try {

                    JSONObject json = new JSONObject();

                    getnewsData newspic = (getnewsData) object;

                    JSONObject bdyE = new JSONObject();
                    JSONArray arr = new JSONArray();
                    // The subcategory array is wrapped once more, so ids {a, b, c} are sent as
                    // "news": [[a, b, c]]. ProcessGetNewsPics reads element 2 of the same array as
                    // its picture offset.
                    arr.put(new JSONArray(newspic.getSubcategUser()));
                    bdyE.put("news", arr);

                    bdyE.put("lstmsg", newspic.getLastmsg());
                    bdyE.put("lstpub", newspic.getLastpub());
                    JSONObject ss = new JSONObject();
                    bdyE.put("nwssta", ss);
                    bdyE.put("pubsta", ss);
                    bdyE.put("hlpreq", new JSONArray());

                    json.put("id", newspic.getId());
                    json.put("conn", connMode.ordinal());
                    json.put("bdy", bdyE);
                    jsonData = json.toString();
                } catch (JSONException e) {
                }

                break;

            case eResetPassword:

                url += "u_rpass.json";

                try {

                    JSONObject json;

                    // The payload is {user, new password, code} in that order.
                    String userpwdaccode[] = (String[]) object;

                    JSONObject bdyE = new JSONObject();
                    bdyE.put("usr", userpwdaccode[0]);
                    bdyE.put("pwd", userpwdaccode[1]);
                    bdyE.put("acod", userpwdaccode[2]);

                    json = new JSONObject();
                    json.put("conn", connMode.ordinal());
                    json.put("bdy", bdyE);
                    jsonData = json.toString();
                } catch (JSONException e) {
                }

                break;

            case eSyncAll:

                url += "s_all.json";

                try {

                    // Only element 0, the user id, is read from the int array.
                    int[] userIdAndType = (int[]) object;

                    JSONObject json = new JSONObject();

                    JSONObject bdyE = new JSONObject();
                    JSONArray lmsg = new JSONArray();

                    // The sync request sends lstmsg 0 and the local category, subcategory and
                    // agency rows as nested arrays, so the server can reply with upd, add and del
                    // lists.
                    bdyE.put("lstmsg", 0);

                    // Each sync flag is cleared as its rows are sent, so the bits set by
                    // ProcessGetNews are used up by this request.
                    bSync_Categ = false;
                    int rows[][] = mRepoDB.ReadTableCategoryForReg();
                    bdyE.put("catg", new JSONArray(rows));

                    bSync_Subcateg = false;
                    rows = mRepoDB.ReadTableSubCategoryForReg();
                    bdyE.put("subc", new JSONArray(rows));

                    bSync_Agencias = false;
                    rows = mRepoDB.ReadTableAgencyForReg();
                    bdyE.put("agen", new JSONArray(rows));

                    bSync_All = false;
                    bdyE.put("hlpreq", lmsg);

                    json.put("id", userIdAndType[0]);
                    json.put("conn", connMode.ordinal());
                    json.put("bdy", bdyE);
                    jsonData = json.toString();
                } catch (JSONException e) {
                }

                break;
        }

        // Sign Process
        String sign = null;
        // The HMAC is computed over the body as built, using the sign_key string resource. It
        // mirrors the check in ProcessRegister and ProcessSyncAll, where "sign" is removed before
        // the hash is recomputed.
        try {

            // Any exception leaves sign null. org.json's put with a null value removes the key, so
            // the body is then sent without "sign".
            sign = ProcessMessage.hash_hmac(jsonData, mContext.getText(R.string.sign_key).toString());
        } catch (Exception e) {
        }

        try {

            // The body is parsed again to add "sign", so after this jsonData is the signed body
            // the caller sends.
            JSONObject json = new JSONObject(jsonData);
            json.put("sign", sign);

            jsonData = json.toString();
        } catch (JSONException e) {
        }

        return url;
    }

    /**
     * Applies a successful reply for each command: it parses into the database, moves between
     * activities, shows notices, or starts download tasks. object is the payload from the request,
     * used again here for its fields (mode, tab position, array length, broadcast flag).
     */
    private void ProcessResult(TypeCommand command, JSONObject reply, boolean bRegExists, Object object) {

        switch (command) {
            case eRegister:
                boolean modUsrPass = (((registerData) object).getRmod() == RegMode.eUsrPass);
                // The account is active unless this is a new user/password registration. For
                // example, eUsrPass with bRegExists false gives 0 and leads to validation, while
                // eFacebook, or an existing account, gives 1 and leads to wizardconfig3.
                int iActive = !modUsrPass || bRegExists == true ? 1 : 0;
                ProcessRegister(reply, bRegExists, iActive);
                Intent iHome;
                // The validation screen gets "bRegister" true so it knows it follows a
                // registration, not a login.
                if (modUsrPass && bRegExists == false) {

                    iHome = new Intent(mContext, validation.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("bRegister", true);
                    iHome.putExtras(bundle);
                } else {

                    iHome = new Intent(mContext, wizardconfig3.class);
                }
                mContext.startActivity(iHome);
                ((Activity) mContext).finish();
                break;

            case eValidated:

                // The user model must have been loaded into RepoDB earlier, because it is read
                // without ReadTableUserInfo before Active is set.
                userinfoModel = mRepoDB.getUserinfoModel();

                userinfoModel.Active = 1;

                mRepoDB.UpdateTableUserInfo(userinfoModel);

                DataGlobal.setUserinfoModel(userinfoModel);

                iHome = new Intent(mContext, wizardconfig3.class);
                mContext.startActivity(iHome);

                ((Activity) mContext).finish();

                break;

            case eSendValidCode:

                String uservacod[] = (String[]) object;

                // A one-element array shows a plain notice. A longer one shows a dialog whose
                // confirm broadcasts LOGIN_CLOSE_BROADCAST so the login screen closes.
                if(uservacod.length == 1) {

                    ShowInformation("Se le ha enviado un correo con el nuevo código de validación. Revise su buzón");
                }
                else {

                    Activity activity = (Activity) this.mContext;

                    if (activity != null && !activity.isFinishing()) {

                        SweetAlertDialog d = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("Información")
                                .setContentText("Se le ha enviado un correo con el nuevo código de validación. Revise su buzón")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {

                                        Intent intent = new Intent("app.lorvivex.ui.LOGIN_CLOSE_BROADCAST");
                                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                                        sDialog.dismiss();
                                    }
                                });

                        d.show();
                    }
                }

                break;

            case eUpdateProfile:

                // The pending profile keys are removed once the server has accepted the update.
                // apply writes asynchronously, and the switch to main does not wait for it.
                editor = settings.edit();
                editor.remove("profile1");
                editor.remove("profile2");
                editor.remove("profile3");
                editor.remove("updateprofile");

                editor.apply();

                iHome = new Intent(mContext, main.class);
                mContext.startActivity(iHome);
                ((Activity) mContext).finish();
                break;

            case eGetNews:

                // The reply is parsed first so the news lists are filled before the tab date, the
                // list view and the favourites are refreshed below.
                downParams dwn[] = ProcessGetNews(reply);

                int tabPos = ((getnewsData) object).getTabPos();

                // The last-download date is stored as text in a form like "05/03/2024 14:07:09"
                // for the category on this tab.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                String dateN = sdf.format(new Date());

                mRepoDB.UpdateTableDateNews(DataGlobal.getCategoryTab(tabPos), dateN);

                DataGlobal.UpdateDateNews(tabPos, DataGlobal.getCategoryTab(tabPos));

                // Update ListView About Control
                ((main) mContext).RefreshListView(tabPos);

                // Favourite markers "V" and "C" are deleted and then rebuilt by SetFavoriteNews
                // from the news just saved.
                mRepoDB.DeleteNewsFav("V");
                mRepoDB.DeleteNewsFav("C");

                mRepoDB.SetFavoriteNews();

                // The profile for the current channel decides image quality. The list must have at
                // least one row, or get(0) throws.
                List<ProfileModel> profile = mRepoDB.ReadTableProfile(connModeNow.ordinal());

                int mediaQlt = profile.get(0).Media_qlt;

                medQlty = MediaQuality.values()[mediaQlt];

                // Only a non-null array starts downloadTask. ProcessGetNews always returns an
                // array, possibly empty.
                if (dwn != null) {

                    downloadTask dTask = new downloadTask(mContext, tabPos, medQlty);
                    dTask.execute(dwn);
                }

                break;

            case eGetNewsDetails:

                ProcessGetNewsDetails(reply);

                // The broadcast flag from the request tells the news-detail screen to close once
                // the details are saved.
                boolean bBroadcast = ((getnewsdetailsData) object).getBroadcast();

                if (bBroadcast) {

                    Intent intent = new Intent("app.lorvivex.ui.NEWSDETAIL_CLOSE_BROADCAST");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }

                break;

            case eGetNewsPic:

                // Unlike eGetNews, this branch does not update dates or favourites; it only saves
                // the pictures and queues downloads.
                downParams picDowns[] = ProcessGetNewsPics(reply, object);

                int picTabPos = ((getnewsData) object).getTabPos();

                List<ProfileModel> picProfile = mRepoDB.ReadTableProfile(connModeNow.ordinal());

                mediaQlt = picProfile.get(0).Media_qlt;

                medQlty = MediaQuality.values()[mediaQlt];

                if (picDowns != null) {

                    downloadTask dTask = new downloadTask(mContext, picTabPos, medQlty);
                    dTask.execute(picDowns);
                }

                break;

            case eResetPassword:

                Activity activityL = (Activity) this.mContext;

                // The activity finishes before the broadcast, so the login screen hears it after
                // this screen is gone.
                activityL.finish();

                Intent intent = new Intent("app.lorvivex.ui.LOGIN_CLOSE_BROADCAST");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                break;

            case eSyncAll:

                // Agency logos are downloaded only when ProcessSyncAll returns a non-empty queue;
                // it returns null on a parse or signature failure.
                downAgencyParams agencyDowns[] = ProcessSyncAll(reply);

                if (agencyDowns != null) {

                    downpicsAgencyTask dTask = new downpicsAgencyTask(mContext);
                    dTask.execute(agencyDowns);
                }

                // The notice text was built in ProcessSyncAll, for example "una Categoría y 3
                // Subcategorías", and is cleared so the next sync starts empty.
                if (bSync_Add) {

                    ShowInformation("Se agregró " + strSyncAdd);

                    bSync_Add = false;
                    strSyncAdd = "";
                }

                break;
        }
    }

    /**
     * Error clean-up per command. Only eGetNews needs it, to clear main's refresh state, which
     * assumes the context is main.
     */
    private void ProcessError(TypeCommand command) {

        switch (command) {

            case eGetNews:

                ((main) mContext).resetRefreshActive();

                break;
        }
    }

    /**
     * Verifies the signed "ret" object and applies the registration reply: categories and
     * subcategories (upd, add, del), user id, active state and cache size, subscriptions, profile
     * rows and sync versions. A JSONException, including a signature mismatch, stops processing
     * and sets msgError, and any writes made before it stay applied.
     */
    private boolean ProcessRegister(JSONObject inp, boolean bReRegister, int iActive) {

        boolean imported = false;
        try {

            inp = inp.getJSONObject("ret");

            // "sign" is removed from ret before hashing because the server's signature covers the
            // object without it. remove also changes the reply object itself.
            Object sSign = inp.remove("sign");

            String sign = null;
            try {
                sign = ProcessMessage.hash_hmac(inp.toString(), mContext.getText(R.string.sign_key).toString());
            } catch (Exception e) {
            }
            // The reply is accepted only if the recomputed HMAC equals the received value, and a
            // null recomputation is treated as a mismatch. Throwing JSONException sends this case
            // down the same path as malformed input.
            if (sign == null || !sign.equals(sSign))
                throw new JSONException("La firma del mensaje no pudo ser verificada");

            inp = inp.getJSONObject("bdy");

            int idUs = inp.getInt("id");

            // Get catg, subc, agen, pfdt, syngv  JSONsArray
            JSONObject catg = inp.getJSONObject("catg");
            // Updates run before adds and deletes run last, each from its own array, with the
            // boolean telling RepoDB whether to insert or update.
            JSONArray arrUpdCatg = catg.getJSONArray("upd");
            saveCategory(arrUpdCatg, false);
            arrUpdCatg = catg.getJSONArray("add");
            saveCategory(arrUpdCatg, true);
            arrUpdCatg = catg.getJSONArray("del");
            for (int i = 0; i < arrUpdCatg.length(); i++) {

                mRepoDB.DeleteCategory(arrUpdCatg.getInt(i));
            }

            JSONObject subc = inp.getJSONObject("subc");
            JSONArray arrUpdSubc = subc.getJSONArray("upd");
            saveSubCategory(arrUpdSubc, false);
            arrUpdSubc = subc.getJSONArray("add");
            // The return value of saveSubCategory on the add list becomes this method's result.
            imported = saveSubCategory(arrUpdSubc, true);
            arrUpdSubc = subc.getJSONArray("del");
            for (int i = 0; i < arrUpdSubc.length(); i++) {

                mRepoDB.DeleteSubCategory(arrUpdSubc.getInt(i));
            }

            // UserinfoModel
            UserinfoModel user;
            // The existing user row is reused when it can be read, so fields not set below keep
            // their stored values; otherwise a new model is filled.
            if (mRepoDB.ReadTableUserInfo() >= 0 && mRepoDB.getUserinfoModel() != null) {

                user = mRepoDB.getUserinfoModel();
            } else {

                user = new UserinfoModel();
            }

            user.Id = idUs;
            user.Active = iActive;

            JSONObject pfdt = inp.getJSONObject("pfdt");

            user.News_Cache_Size = pfdt.getInt("nwscz");

            mRepoDB.UpdateTableUserInfo(user);

            DataGlobal.setUserinfoModel(user);

            // Update Subscriber about Subcategories
            JSONArray arrSubscUser = pfdt.getJSONArray("subc");
            // An empty subscription list leaves the stored subscriptions unchanged instead of
            // clearing them.
            if (arrSubscUser.length() > 0) {

                int[] intArrSubscUser = new int[arrSubscUser.length()];

                for (int i = 0; i < arrSubscUser.length(); i++) {

                    intArrSubscUser[i] = arrSubscUser.getInt(i);
                }

                mRepoDB.UpdateTableSubCategoryUser(intArrSubscUser);
            }

            //  Profile

            JSONArray prof = pfdt.getJSONArray("prof");

            // One profile row per connection mode is written, keyed by "conn", which is the value
            // later used in ReadTableProfile(connModeNow.ordinal()).
            for (int i = 0; i < prof.length(); i++) {

                JSONObject profile_obj = (JSONObject) prof.get(i);

                ProfileModel profileModel = new ProfileModel();

                profileModel.Id = profile_obj.getInt("id");
                profileModel.Conn_Mode = profile_obj.getInt("conn");
                profileModel.News_Mode = profile_obj.getInt("nwsm");
                profileModel.News_Header_Pic_Mode = profile_obj.getInt("nwshpm");
                profileModel.News_Detail_Pic_Mode = profile_obj.getInt("nwsdpm");
                profileModel.New_Count = profile_obj.getInt("nwsqty");
                profileModel.Media_qlt = profile_obj.getInt("mqly");

                // Update Table Profile
                mRepoDB.UpdateTableProfile(profileModel);
            }

            JSONArray arrsyngv = inp.getJSONArray("syngv");
            // At least three version entries are needed. Categories and subcategories store
            // elements 0 and 1, while agencies are stored as version 1 instead of element 2.
            if (arrsyngv.length() > 2) {

                // Category Sync
                SyncModel syncModel = new SyncModel("C", arrsyngv.getInt(0));
                mRepoDB.UpdateTableSyncObject(syncModel);

                // Subcategory Sync
                syncModel = new SyncModel("S", arrsyngv.getInt(1));
                mRepoDB.UpdateTableSyncObject(syncModel);

                // Agency Sync
                syncModel = new SyncModel("A", 1);
                mRepoDB.UpdateTableSyncObject(syncModel);
            }
        } catch (JSONException eException) {

            // msgError is the only error signal. The method still returns the imported value.
            this.msgError = "Ocurrio un Error en la Operacion de Lectura del Mensaje";
        }

        return imported;
    }

    /**
     * Writes each category with IsActive 1, inserting when insert is true and updating otherwise.
     * A bad element ends the loop and sets msgError, and earlier elements stay written. It returns
     * false on every path.
     */
    private boolean saveCategory(JSONArray arr, boolean insert) {

        try {

            for (int i = 0; i < arr.length(); i++) {

                JSONObject catg_obj = (JSONObject) arr.get(i);

                CategoryModel catgModel = new CategoryModel();

                catgModel.Id = catg_obj.getInt("id");
                catgModel.Name = catg_obj.getString("name");
                catgModel.Version = catg_obj.getInt("ver");
                catgModel.IsActive = 1;
                // 1 = SI, 0 = NO
                mRepoDB.UpdateTableCategory(catgModel, insert);
            }
        } catch (JSONException eException) {

            this.msgError = "Ocurrio un Error en la Operacion de Escritura";
        }

        return false;
    }

    /**
     * Same as saveCategory for subcategories, with the parent id taken from "idcat".
     */
    private boolean saveSubCategory(JSONArray arr, boolean insert) {

        try {

            for (int i = 0; i < arr.length(); i++) {

                JSONObject subc_obj = (JSONObject) arr.get(i);

                SubcategoryModel subcModel = new SubcategoryModel();

                subcModel.Id = subc_obj.getInt("id");
                subcModel.Name = subc_obj.getString("name");
                subcModel.Version = subc_obj.getInt("ver");
                subcModel.CategoryId = subc_obj.getInt("idcat");

                subcModel.IsActive = 1;
                // 1 = SI, 0 = NO
                mRepoDB.UpdateTableSubCategory(subcModel, insert);
            }
        } catch (JSONException eException) {

            this.msgError = "Ocurrio un Error en la Operacion de Escritura";
        }

        return false;
    }

    /**
     * Saves agencies and arranges their logos. Offline (mail) mode matches each logo name against
     * listName and stores the picture at the same index of mTask's image list. Otherwise a
     * download entry is queued on DataGlobal's agency list, which must be non-null, as
     * ProcessSyncAll makes sure. The agency row is written in both cases.
     */
    private boolean saveAgency(JSONArray arr, boolean insert, boolean offLine, List<String> listName) {

        try {

            for (int i = 0; i < arr.length(); i++) {

                JSONObject agency_obj = (JSONObject) arr.get(i);

                AgencyModel ageModel = new AgencyModel();

                ageModel.Id = agency_obj.getInt("id");
                ageModel.Name = agency_obj.getString("name");
                ageModel.Version = agency_obj.getInt("ver");
                ageModel.Logo = agency_obj.getString("med");

                // Agencies without a logo name skip the picture step but are still saved.
                if (ageModel.Logo != null && ageModel.Logo.length() > 0) {

                    // With offLine true but listName null, as when the mail reply carried no
                    // images, neither branch stores or queues a logo.
                    if (offLine && listName != null) {

                        for (int j = 0; j < listName.size(); j++) {

                            if (listName.get(j).equals(ageModel.Logo)) {

                                // An existing picture row is updated; otherwise a new one is
                                // created for this agency id.
                                AgencyPicModel agencyPicM = mRepoDB.ReadRecordAgencyPic(ageModel.Id);
                                if(agencyPicM == null) {

                                    agencyPicM = new AgencyPicModel();
                                    agencyPicM.Id = ageModel.Id;
                                }

                                // listName and the image list share indices, so index j in the
                                // names gives the image for this logo.
                                agencyPicM.Pic = mTask.getListImage().get(j);

                                mRepoDB.UpdateTableAgencyPic(agencyPicM, insert);
                            }
                        }
                    }
                    else {

                        downAgencyParams dwnAge = new downAgencyParams(ageModel.Id, ageModel.Logo, insert);
                        DataGlobal.getDownAgencyList().add(dwnAge);
                    }
                }

                ageModel.IsActive = 1;
                // 1 = SI, 0 = NO
                mRepoDB.UpdateTableAgency(ageModel, insert);
            }
        } catch (JSONException eException) {

            this.msgError = "Ocurrio un Error en la Operacion de Escritura";
        }

        return false;
    }

    /**
     * Parses a news reply and returns the downloads to run: first pictures of each news item, then
     * the other pictures, then publicity media. It also updates in-memory news and publicity, the
     * stored last-publicity marker, the sync versions and the sync flags, and shows a result
     * dialog. A JSONException stops parsing early, but the dialog, the download array and the sync
     * callback are still produced from what was gathered.
     */
    private downParams[] ProcessGetNews(JSONObject inp) {

        List<downParams> listDowns1st = new ArrayList<downParams>();
        List<downParams> listDowns2nd = new ArrayList<downParams>();
        List<downParams> listDownsPubs = new ArrayList<downParams>();

        List<String> listName = null;

        // Names are taken only when the mail reply carried images. listName stays null otherwise,
        // which the Nauta branch below guards against by checking the image count again.
        if(mTask != null && mTask.getListImageLength() > 0){

            listName = mTask.getListName();
        }

        boolean noNews = false;
        int count = 0;

        try {

            inp = inp.getJSONObject("ret").getJSONObject("bdy");

            // reverse the order of the news array
            JSONArray nArr = inp.getJSONArray("news");
            JSONArray nArrR = new JSONArray();
            // The reply array is walked in reverse, so with items [A, B, C] the order of saving
            // and of queued first pictures is C, B, A.
            for(int i = nArr.length()-1; i>=0; i--){

                nArrR.put(nArr.getJSONObject(i));
            }
            nArr =  nArrR;
            // noNews and count are both set from the reply's news count. If parsing fails before
            // this point, noNews stays false and count stays 0.
            noNews = nArr.length() == 0;

            PicsEntityModel pics = null;
            count = nArr.length();
            for (int i = 0; i < nArr.length(); i++) {

                JSONObject json_data = (JSONObject) nArr.get(i);

                NewsModel newsModel = new NewsModel();

                newsModel.NewsId = json_data.getInt("id");

                newsModel.Status = json_data.getInt("sta");
                newsModel.Date = json_data.getString("date");

                // Add TimeStamp field
                newsModel.TimeStamp = (new Date()).getTime();

                // Each item also gets a TimeStamp of the moment it was parsed, on top of the
                // server's "date" string.
                newsModel.PicsQty = json_data.getInt("nmqt");
                newsModel.Header = json_data.getString("hder");
                newsModel.Brief = json_data.getString("brief");
                newsModel.Detail = json_data.getString("det");
                newsModel.Editor = json_data.getString("wtr");
                newsModel.Subcategory_Id = json_data.getInt("subc");
                newsModel.Agency_Id = json_data.getInt("agen");
                JSONArray arrmed = json_data.getJSONArray("med");

                if (arrmed.length() > 0) {

                    // Over HTTP the media names are kept on the model and queued with 1-based
                    // positions, where position 1 goes to the first-picture list and positions 2
                    // and up go to the second list.
                    if (connModeNow != ConnMode.eNauta) {

                        newsModel.Medias = new String[arrmed.length()];

                        // Many Pics
                        for (int j = 0; j < arrmed.length(); j++) {

                            newsModel.Medias[j] = arrmed.getString(j);
                            downParams downPics = new downParams(newsModel.NewsId, newsModel.Medias[j], j + 1);
                            if (j == 0) {

                                listDowns1st.add(downPics);
                            } else {

                                listDowns2nd.add(downPics);
                            }
                        }
                    }
                    else {

                        // Over mail the pictures already came in the reply. Each media name is
                        // looked up in listName, and the matching image is stored directly instead
                        // of being downloaded.
                        if (mTask != null && mTask.getListImageLength() > 0 && arrmed.length() > 0) {

                            // Many Pics
                            for (int j = 0; j < arrmed.length(); j++) {

                                String name = arrmed.getString(j);

                                for (int k = 0; k < listName.size(); k++) {

                                    if (listName.get(k).equals(name)) {

                                        // Position 0 fills Pic1 on the news model. Positions 1 to
                                        // 5 fill Pic2 to Pic6 of a PicsEntityModel, and higher
                                        // positions are not stored. For example j = 2 fills Pic3.
                                        switch (j) {

                                            case 0:
                                                newsModel.Pic1 = mTask.getListImage().get(k);
                                                break;

                                            default:
                                                if (pics == null) {
                                                    pics = new PicsEntityModel();
                                                    pics.NewsId = newsModel.NewsId;
                                                }

                                                switch (j) {
                                                    case 1:
                                                        pics.Pic2 = mTask.getListImage().get(k);
                                                        break;
                                                    case 2:
                                                        pics.Pic3 = mTask.getListImage().get(k);
                                                        break;
                                                    case 3:
                                                        pics.Pic4 = mTask.getListImage().get(k);
                                                        break;
                                                    case 4:
                                                        pics.Pic5 = mTask.getListImage().get(k);
                                                        break;
                                                    case 5:
                                                        pics.Pic6 = mTask.getListImage().get(k);
                                                        break;
                                                }

                                                break;
                                        }

                                        break;
                                    }
                                }
                            }

                            // The extra pictures are written once per news item, then reset so the
                            // next item starts a new entity.
                            if (pics != null) {
                                mRepoDB.UpdateTablePicsEntity(pics);
                                pics = null;
                            }
                        }
                    }
                }

                //Save News
                if(DataGlobal.getNewsHome() == null){

                    DataGlobal.setNewsHome(new ArrayList<NewsModel>());
                }

                // An item with the same id is removed before the new one is added, so each id
                // appears at most once in the home list.
                if(ProcessMessage.checkNews(DataGlobal.getNewsHome(), newsModel.NewsId )){

                    ProcessMessage.deleteNews(DataGlobal.getNewsHome(), newsModel.NewsId);
                }

                DataGlobal.getNewsHome().add(newsModel);

                mRepoDB.UpdateTableNews(newsModel);
            }

            // After the loop the home list is sorted again, since the new items were appended at
            // the end.
            DataGlobal.sortNewsModelHome();

            // Check PublicityModel
            if(DataGlobal.getPublicityModel() == null){

                DataGlobal.setPublicityModel(new ArrayList<PublicityModel>());
            }

            JSONArray pubs = inp.getJSONArray("pubs");

            for (int k = 0; k < pubs.length(); k++) {

                JSONObject pubs_obj = (JSONObject) pubs.get(k);

                PublicityModel publiModel = new PublicityModel();
                publiModel.Id = pubs_obj.getInt("id");
                publiModel.Expiration = pubs_obj.getString("exp");
                publiModel.Name = pubs_obj.getString("name");
                publiModel.Abstrac = pubs_obj.getString("abs");
                publiModel.Description = pubs_obj.getString("desc");
                publiModel.Schedule = pubs_obj.getString("schq");
                publiModel.Business_Phone = pubs_obj.getString("tel");
                publiModel.Address = pubs_obj.getString("add");
                publiModel.Position = pubs_obj.getInt("pos");

                // Each subcategory id creates a publicity-to-category link row for this publicity.
                JSONArray subcs = pubs_obj.getJSONArray("subc");
                if(subcs.length() > 0){

                    for(int n = 0; n < subcs.length(); n++){

                        int subc = subcs.getInt(n);

                        PublicityCatModel publiCatModel = new PublicityCatModel();
                        publiCatModel.Publicity_Id = publiModel.Id;
                        publiCatModel.Category_Id = subc;

                        mRepoDB.UpdateTablePublicityCat(publiCatModel);
                    }
                }

                JSONArray med = pubs_obj.getJSONArray("med");

                // Publicity media are queued only over HTTP. The fourth argument false tells
                // downParams this is not a news picture.
                if(med.length() > 0 && connModeNow != ConnMode.eNauta){

                    publiModel.Medias = new String[med.length()];

                    for(int j = 0; j < med.length(); j++){

                        publiModel.Medias[j] = med.getString(j);

                        downParams downPics = new downParams(publiModel.Id, publiModel.Medias[j], j + 1, false);
                        listDownsPubs.add(downPics);
                    }
                }

                // Save Publicity
                if(ProcessMessage.checkPublicity(DataGlobal.getPublicityModel(), publiModel.Id)){

                    ProcessMessage.deletePublicity(DataGlobal.getPublicityModel(), publiModel.Id);
                }

                DataGlobal.getPublicityModel().add(publiModel);

                mRepoDB.UpdateTablePublicity(publiModel);
            }

            // Update lastpub field
            String lastpub = inp.getString("lstpub");

            // The last-publicity marker goes into the global user model and the table. The global
            // model must not be null here, or the update throws NullPointerException.
            userinfoModel = DataGlobal.getUserinfoModel();

            userinfoModel.LastPublicity = lastpub;

            mRepoDB.UpdateTableUserInfo(userinfoModel);
            DataGlobal.setUserinfoModel(userinfoModel);

            JSONArray arrsyngv = inp.getJSONArray("syngv");

            // Each of the three versions C, S, A is compared with the stored one. On a change or a
            // missing row the new version is stored, bSync_All is set and the matching flag is
            // set, so the next eSyncAll asks for changes.
            if (arrsyngv.length() > 2) {

                // Category Sync
                SyncModel categorySync = mRepoDB.ReadTableSyncObject("C");

                // A missing row is created with the server version and then saved, so the next
                // reply with the same version no longer triggers a sync.
                if (categorySync == null || categorySync.Version != arrsyngv.getInt(0)) {

                    if(categorySync == null){

                        categorySync = new SyncModel("C", arrsyngv.getInt(0));
                    }

                    categorySync.Version = arrsyngv.getInt(0);

                    // Update Table Sync
                    mRepoDB.UpdateTableSyncObject(categorySync);

                    bSync_All = true;
                    bSync_Categ = true;
                }

                // Subcategory Sync
                SyncModel subcategorySync = mRepoDB.ReadTableSyncObject("S");

                if (subcategorySync == null || subcategorySync.Version != arrsyngv.getInt(1)) {

                    if(subcategorySync == null){

                        subcategorySync = new SyncModel("S", arrsyngv.getInt(1));
                    }

                    subcategorySync.Version = arrsyngv.getInt(1);

                    // Update Table Sync
                    mRepoDB.UpdateTableSyncObject(subcategorySync);

                    bSync_All = true;
                    bSync_Subcateg = true;
                }

                // Agency Sync
                SyncModel agencySync = mRepoDB.ReadTableSyncObject("A");

                if (agencySync == null || agencySync.Version != arrsyngv.getInt(2)) {

                    if(agencySync == null){

                        agencySync = new SyncModel("A", arrsyngv.getInt(2));
                    }

                    agencySync.Version = arrsyngv.getInt(2);

                    // Update Table Sync
                    mRepoDB.UpdateTableSyncObject(agencySync);

                    bSync_All = true;
                    bSync_Agencias = true;
                }
            }
        } catch (JSONException eException) {
        }

        // The dialog confirm clears main's refresh state, so the context is assumed to be main
        // here.
        Activity activity = (Activity)mContext;
        // With no news the user sees "¡No hay Noticias Nuevas!", otherwise a count such as "Se
        // descargaron 3 Noticias".
        if(noNews) {

            if (activity != null && !activity.isFinishing()) {

                SweetAlertDialog d = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Información")
                        .setContentText("¡No hay Noticias Nuevas!")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {

                                ((main) mContext).resetRefreshActive();

                                sDialog.dismiss();
                            }
                        });

                d.show();
            }
        }
        else{

            if(activity != null && !activity.isFinishing()){

                SweetAlertDialog d = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText("Información")
                .setContentText("Se descargaron " + String.valueOf(count) + " Noticias")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {

                                ((main) mContext).resetRefreshActive();

                                sDialog.dismiss();
                            }
                        });

                d.show();
            }
        }

        downParams downloadFiles[] = null;
        // Download Pics
        if (listDowns1st.size() > 0) {
            // The first-picture list was filled in reversed reply order, and reversing it gives
            // back the server's order, so for items [A, B, C] the first pictures download as A, B,
            // C.
            Collections.reverse(listDowns1st);

            // Second pictures and publicity media come after all first pictures, so the list
            // headers get images before the galleries.
            listDowns1st.addAll(listDowns2nd);
            listDowns1st.addAll(listDownsPubs);
            downloadFiles = listDowns1st.toArray(new downParams[listDowns1st.size()]);
        } else {

            // With no first pictures only publicity media are returned, which can be an empty
            // array but never null.
            downloadFiles = listDownsPubs.toArray(new downParams[listDownsPubs.size()]);
        }

        if(bSync_All){

            // The bits add up: a changed category and agency version, for example, gives 1 + 4 = 5
            // for the listener.
            int syncFlags = 0;

            if(bSync_Categ)
                syncFlags = 1;
            if(bSync_Subcateg)
                syncFlags += 2;
            if(bSync_Agencias)
                syncFlags += 4;

            syncResponse(syncFlags);
        }

        return downloadFiles;
    }

    /**
     * Merges the detail text and media names for each news id into the home list when the item is
     * already there, and writes it to the database either way. A news id missing from both the
     * list and the database would leave newsModel null. A dialog then reports the result.
     */
    private void ProcessGetNewsDetails(JSONObject inp) {

        boolean noNews = false;
        try {

            inp = inp.getJSONObject("ret").getJSONObject("bdy");

            JSONArray nArr = inp.getJSONArray("news");
            noNews = nArr.length() == 0;

            for (int i = 0; i < nArr.length(); i++) {

                JSONObject jsonData = (JSONObject) nArr.get(i);

                int id = jsonData.getInt("id");

                boolean existsNews = ProcessMessage.checkNews(DataGlobal.getNewsHome(), id);

                // The in-memory copy is preferred, so other fields already shown, such as
                // pictures, are kept; otherwise the stored record is loaded.
                NewsModel newsModel = existsNews ? ProcessMessage.getNews(DataGlobal.getNewsHome(), id) : mRepoDB.ReadRecordNews(id);

                newsModel.NewsId = id;
                newsModel.Detail = jsonData.getString("det");

                JSONArray medias = jsonData.getJSONArray("med");

                newsModel.Medias = new String[medias.length()];

                for(int j = 0; j < medias.length(); j++){

                    newsModel.Medias[j] = medias.getString(j);
                }

                // Save News
                if(DataGlobal.getNewsHome() == null){

                    DataGlobal.setNewsHome(new ArrayList<NewsModel>());
                }

                // Only items already in the home list are replaced there; items found only in the
                // database are saved but not added to the list.
                if(existsNews) {
                    ProcessMessage.deleteNews(DataGlobal.getNewsHome(), newsModel.NewsId);
                    DataGlobal.getNewsHome().add(newsModel);
                }

                DataGlobal.sortNewsModelHome();

                mRepoDB.UpdateTableNews(newsModel);
            }
        } catch (JSONException eException) {
        }

        // Unlike the news dialog, these confirms reset main's refresh state only when the context
        // really is main, since this reply can arrive on the detail screen.
        Activity activity = (Activity)mContext;

        if (noNews) {

            if(activity != null && !activity.isFinishing()) {

                SweetAlertDialog d = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Información")
                        .setContentText("¡No existen esas Noticias!")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {

                                if(mContext instanceof main) {

                                    ((main) mContext).resetRefreshActive();
                                }

                                sDialog.dismiss();

                            }
                        });

                d.show();
            }
        }
        else{
            if(activity != null && !activity.isFinishing()) {

                SweetAlertDialog d = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Información")
                        .setContentText("Noticias descargadas")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {

                                if(mContext instanceof main) {

                                    ((main) mContext).resetRefreshActive();
                                }

                                sDialog.dismiss();

                            }
                        });

                d.show();
            }
        }
    }

    /**
     * Like ProcessGetNews, but only for pictures of news already stored. Picture positions are
     * shifted by an offset taken from the request, and the order of the reply is kept. Over mail,
     * publicity images go straight into PublicityPicsModel instead of being downloaded. It returns
     * first pictures, then the others, then publicity media.
     */
    private downParams[] ProcessGetNewsPics(JSONObject inp, Object object) {

        List<downParams> listDowns1st = new ArrayList<downParams>();
        List<downParams> listDowns2nd = new ArrayList<downParams>();
        List<downParams> listDownsPubs = new ArrayList<downParams>();

        List<String> listName = null;

        if(mTask != null && mTask.getListImageLength() > 0){

            listName = mTask.getListName();
        }

        boolean noNews = false;

        // The offset is element 2 of the subcategory array sent in the request, so that array must
        // have at least three entries.
        int startIndex = ((getnewsData) object).getSubcategUser()[2];

        try {

            inp = inp.getJSONObject("ret").getJSONObject("bdy");

            JSONArray nArr = inp.getJSONArray("news");
            noNews = nArr.length() == 0;

            PicsEntityModel pics = null;

            for (int i = 0; i < nArr.length(); i++) {

                JSONObject jsonData = (JSONObject) nArr.get(i);

                int id = jsonData.getInt("id");

                // Ids with no stored news record are skipped completely.
                NewsModel newsModel = mRepoDB.ReadRecordNews(id);

                if(newsModel != null){

                    JSONArray arrmed = jsonData.getJSONArray("med");
                    if(arrmed.length() > 0){

                        if (connModeNow != ConnMode.eNauta) {

                            newsModel.Medias = new String[arrmed.length()];

                            // Many Pics
                            for (int j = 0; j < arrmed.length(); j++) {

                                newsModel.Medias[j] = arrmed.getString(j);
                                // Positions are shifted by the offset. With startIndex 1, the
                                // first media (j = 0) is queued as position 2 and goes to the
                                // second list; only j + startIndex = 0 counts as a first picture.
                                downParams downPics = new downParams(newsModel.NewsId, newsModel.Medias[j], j + 1 + startIndex);
                                if (j + startIndex == 0) {

                                    listDowns1st.add(downPics);
                                } else {

                                    listDowns2nd.add(downPics);
                                }
                            }
                        }
                        else{

                            if (mTask != null && mTask.getListImageLength() > 0 && arrmed.length() > 0) {

                                // Many Pics
                                for (int j = 0; j < arrmed.length(); j++) {

                                    String name = arrmed.getString(j);

                                    for (int k = 0; k < listName.size(); k++) {

                                        if (listName.get(k).equals(name)) {

                                            int picIndex = j + startIndex;

                                            // picIndex chooses the slot the same way as in
                                            // ProcessGetNews. For example startIndex 2 and j = 1
                                            // gives 3 and fills Pic4.
                                            switch (picIndex) {

                                                case 0:
                                                    newsModel.Pic1 = mTask.getListImage().get(k);
                                                    break;

                                                default:
                                                    if (pics == null) {
                                                        pics = new PicsEntityModel();
                                                        pics.NewsId = newsModel.NewsId;
                                                    }

                                                    switch (picIndex) {
                                                        case 1:
                                                            pics.Pic2 = mTask.getListImage().get(k);
                                                            break;
                                                        case 2:
                                                            pics.Pic3 = mTask.getListImage().get(k);
                                                            break;
                                                        case 3:
                                                            pics.Pic4 = mTask.getListImage().get(k);
                                                            break;
                                                        case 4:
                                                            pics.Pic5 = mTask.getListImage().get(k);
                                                            break;
                                                        case 5:
                                                            pics.Pic6 = mTask.getListImage().get(k);
                                                            break;
                                                    }

                                                    break;
                                            }

                                            break;
                                        }
                                    }
                                }

                                if (pics != null) {
                                    mRepoDB.UpdateTablePicsEntity(pics);
                                    pics = null;
                                }
                            }
                        }
                    }

                    // Save News
                    if (DataGlobal.getNewsHome() == null) {

                        DataGlobal.setNewsHome(new ArrayList<NewsModel>());
                    }

                    if (ProcessMessage.checkNews(DataGlobal.getNewsHome(), newsModel.NewsId)) {
                        ProcessMessage.deleteNews(DataGlobal.getNewsHome(), newsModel.NewsId);
                    }

                    DataGlobal.getNewsHome().add(newsModel);

                    mRepoDB.UpdateTableNews(newsModel);
                }
            }

            DataGlobal.sortNewsModelHome();

            if (DataGlobal.getPublicityModel() == null) {

                DataGlobal.setPublicityModel(new ArrayList<PublicityModel>());
            }

            JSONArray pubs = inp.getJSONArray("pubs");

            for (int k = 0; k < pubs.length(); k++) {

                JSONObject pubs_obj = (JSONObject) pubs.get(k);

                PublicityModel publiModel = new PublicityModel();
                publiModel.Id = pubs_obj.getInt("id");
                publiModel.Expiration = pubs_obj.getString("exp");
                publiModel.Name = pubs_obj.getString("name");
                publiModel.Abstrac = pubs_obj.getString("abs");
                publiModel.Description = pubs_obj.getString("desc");
                publiModel.Schedule = pubs_obj.getString("schq");
                publiModel.Business_Phone = pubs_obj.getString("tel");
                publiModel.Address = pubs_obj.getString("add");
                publiModel.Position = pubs_obj.getInt("pos");

                JSONArray subcs = pubs_obj.getJSONArray("subc");
                if (subcs.length() > 0) {

                    for (int n = 0; n < subcs.length(); n++) {

                        int subc = subcs.getInt(n);

                        PublicityCatModel publiCatModel = new PublicityCatModel();
                        publiCatModel.Publicity_Id = publiModel.Id;
                        publiCatModel.Category_Id = subc;

                        mRepoDB.UpdateTablePublicityCat(publiCatModel);
                    }
                }

                JSONArray med = pubs_obj.getJSONArray("med");

                // Over HTTP publicity media are queued for download. Over mail, matching images
                // are stored in the publicity picture row.
                if (med.length() > 0) {

                    if (connModeNow != ConnMode.eNauta) {

                        publiModel.Medias = new String[med.length()];

                        for (int j = 0; j < med.length(); j++) {

                            publiModel.Medias[j] = med.getString(j);

                            downParams downPics = new downParams(publiModel.Id, publiModel.Medias[j], j + 1, false);
                            listDownsPubs.add(downPics);
                        }
                    }
                    else {

                        if (mTask != null && mTask.getListImageLength() > 0 && med.length() > 0) {

                            // Many Pics
                            for (int j = 0; j < med.length(); j++) {

                                String name = med.getString(j);

                                for (int k1 = 0; k1 < listName.size(); k1++) {

                                    if (listName.get(k1).equals(name)) {

                                        PublicityPicsModel publiPicModel = mRepoDB.ReadTablePublicityPics(publiModel.Id);
                                        if (publiPicModel == null) {

                                            publiPicModel = new PublicityPicsModel();
                                            publiPicModel.setPublicity_Id(publiModel.Id);
                                        }

                                        // Only the first two media fill a slot (Pic1, Pic2). The
                                        // row is still written for later media, with no new
                                        // picture.
                                        switch (j + 1) {
                                            case 1:
                                                publiPicModel.setPic1(mTask.getListImage().get(k1));
                                                break;
                                            case 2:
                                                publiPicModel.setPic2(mTask.getListImage().get(k1));
                                                break;
                                        }

                                        mRepoDB.UpdateTablePublicityPics(publiPicModel);
                                    }
                                }
                            }
                        }
                    }
                }

                if (ProcessMessage.checkPublicity(DataGlobal.getPublicityModel(), publiModel.Id)) {

                    ProcessMessage.deletePublicity(DataGlobal.getPublicityModel(), publiModel.Id);
                }

                DataGlobal.getPublicityModel().add(publiModel);

                mRepoDB.UpdateTablePublicity(publiModel);
            }
        } catch (JSONException eException) {
        }

        Activity activity = (Activity)mContext;
        if (noNews) {

            if(activity != null && !activity.isFinishing()) {

                SweetAlertDialog d = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Información")
                        .setContentText("¡No hay Imagenes Nuevas!")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {

                                sDialog.dismiss();
                            }
                        });

                d.show();
            }
        }
        else{
            if(activity != null && !activity.isFinishing()) {

                SweetAlertDialog d = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Información")
                        .setContentText("Se descargaron las imágenes")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {

                                sDialog.dismiss();
                            }
                        });

                d.show();
            }
        }

        downParams downPics[] = null;

        // First pictures lead when present. Otherwise the second list with publicity appended is
        // used, and otherwise publicity alone.
        if (listDowns1st.size() > 0) {

            listDowns1st.addAll(listDowns2nd);
            listDowns1st.addAll(listDownsPubs);
            downPics = listDowns1st.toArray(new downParams[listDowns1st.size()]);
        } else {

            if(listDowns2nd.size() > 0){

                listDowns2nd.addAll(listDownsPubs);
                // The array passed here has length 0. toArray then allocates one of the right
                // size, so every element of the list is returned.
                downPics = listDowns2nd.toArray(new downParams[listDowns1st.size()]);
            }
            else {

                downPics = listDownsPubs.toArray(new downParams[listDownsPubs.size()]);
            }
        }

        return downPics;
    }

    /**
     * Verifies the signed reply and applies category, subcategory and agency changes. It builds
     * the added-items notice, then refreshes the global agency name map. It returns the agency
     * logo download queue from DataGlobal, or null when the queue is empty or parsing or
     * verification fails. The queue lives in DataGlobal, so entries added in earlier calls are
     * returned as well.
     */
    private downAgencyParams[] ProcessSyncAll(JSONObject inp) {

        List<String> listName = null;

        if(mTask != null && mTask.getListImageLength() > 0){

            listName = mTask.getListName();
        }

        List<downAgencyParams> listDowns;

        try {

            // The signature check is the same as in ProcessRegister. "sign" is removed and the
            // rest of ret is hashed with the sign_key resource.
            inp = inp.getJSONObject("ret");

            Object sSign = inp.remove("sign");

            String sign = null;
            try {

                sign = ProcessMessage.hash_hmac(inp.toString(), mContext.getText(R.string.sign_key).toString());
            } catch (Exception e) {
            }
            if (sign == null || !sign.equals(sSign))
                throw new JSONException("La firma del mensaje no pudo ser verificada");

            inp = inp.getJSONObject("bdy");

            // Get catg, subc, agen  JSONsArray
            JSONObject catg = inp.getJSONObject("catg");
            JSONArray arrUpd = catg.getJSONArray("upd");
            saveCategory(arrUpd, false);

            arrUpd = catg.getJSONArray("add");
            // Notice text for added categories: one gives "una Categoría", three gives "3
            // Categorías".
            if(arrUpd.length() > 0){

                bSync_Add = true;
                if(arrUpd.length() == 1){
                    strSyncAdd = "una Categoría";
                }
                else {
                    strSyncAdd = String.valueOf(arrUpd.length()) + " Categorías";
                }
            }

            saveCategory(arrUpd, true);

            arrUpd = catg.getJSONArray("del");
            for (int i = 0; i < arrUpd.length(); i++) {

                mRepoDB.DeleteCategory(arrUpd.getInt(i));
            }

            JSONObject subc = inp.getJSONObject("subc");
            arrUpd = subc.getJSONArray("upd");
            saveSubCategory(arrUpd, false);

            arrUpd = subc.getJSONArray("add");
            if(arrUpd.length() > 0){

                // When categories were added too, " y " joins the parts, so the text can read "una
                // Categoría y 2 Subcategorías".
                if(bSync_Add){
                    strSyncAdd += " y ";
                }

                bSync_Add = true;

                if(arrUpd.length() == 1){
                    strSyncAdd += "una Subcategoría";
                }
                else {
                    strSyncAdd += String.valueOf(arrUpd.length()) + " Subcategorías";
                }
            }

            saveSubCategory(arrUpd, true);

            arrUpd = subc.getJSONArray("del");
            for (int i = 0; i < arrUpd.length(); i++) {

                mRepoDB.DeleteSubCategory(arrUpd.getInt(i));
            }

            JSONObject agen = inp.getJSONObject("agen");
            // Over mail, logos are matched from the mail images. Otherwise they are queued for
            // download, and the global queue is created if missing because saveAgency adds to it
            // without checking.
            if(connModeNow == ConnMode.eNauta){

                arrUpd = agen.getJSONArray("upd");
                saveAgency(arrUpd, false, true, listName);

                arrUpd = agen.getJSONArray("add");
                saveAgency(arrUpd, true, true, listName);
            }
            else {

                if(DataGlobal.getDownAgencyList() == null) {

                    DataGlobal.setDownAgencyList(new ArrayList<downAgencyParams>());
                }

                arrUpd = agen.getJSONArray("upd");
                saveAgency(arrUpd, false, false, null);

                arrUpd = agen.getJSONArray("add");
                saveAgency(arrUpd, true, false, null);
            }

            // Deleting an agency also deletes its stored logo picture.
            arrUpd = agen.getJSONArray("del");
            for (int i = 0; i < arrUpd.length(); i++) {

                mRepoDB.DeleteAgency(arrUpd.getInt(i));
                mRepoDB.DeleteAgencyPic(arrUpd.getInt(i));
            }

            // Load agency names
            DataGlobal.setAgencyNames(mRepoDB.ReadTableAgencyForMap());
        } catch (JSONException eException) {

            this.msgError = "Ocurrio un Error en la Operacion de Lectura del Mensaje";

            return null;
        }

        // Only reached on success. The queue is read after all saves so it includes the entries
        // just added.
        listDowns = DataGlobal.getDownAgencyList();

        downAgencyParams downAgencia[] = null;
        if (listDowns != null && listDowns.size() > 0) {

            downAgencia = listDowns.toArray(new downAgencyParams[listDowns.size()]);
        }

        return downAgencia;
    }

    /**
     * Reports whether the last parsed news reply found a version change that has not yet been sent
     * out by an eSyncAll request.
     */
    public boolean IsSyncAll() {

        return bSync_All;
    }

    /**
     * Shows an error dialog only if the activity is still alive. On confirm a config screen gets
     * ACTIVITY_CLOSE_BROADCAST with "failUpdate" true, and a newsdetail screen is told that its
     * picture loading has ended.
     */
    private void ShowErrors(String title, String message) {

        Activity activity = (Activity)mContext;
        if(activity != null && !activity.isFinishing()) {

            SweetAlertDialog d = new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(title).setContentText(message).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {

                    if(mContext instanceof config){

                        Intent intent = new Intent("app.lorvivex.ui.ACTIVITY_CLOSE_BROADCAST");
                        intent.putExtra("failUpdate", true);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }

                    if(mContext instanceof newsdetail) {

                        newsdetail nDetail = (newsdetail)mContext;

                        nDetail.setDownEndPics();
                    }

                    sDialog.dismiss();

                }
            });

            d.show();
        }
    }

    /**
     * A success notice without a confirm listener, so confirming only closes it. It is skipped
     * when the activity is finishing.
     */
    private void ShowInformation(String message) {

        Activity activity = (Activity)mContext;
        if (activity != null && !activity.isFinishing()) {

            SweetAlertDialog d = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE)
                    .setTitleText("Información")
                    .setContentText(message);

            d.show();
        }
    }

    /**
     * Returns the last message set by a parser or save method. This class never clears it, so it
     * can describe an earlier request.
     */
    public String GetMessageError(){

        return msgError;
    }
}
