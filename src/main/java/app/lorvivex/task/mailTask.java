/*
 * Turns one service command into a JSON body, signs it with an HMAC, and hands the method name and
 * body to mailcore, which carries the exchange by mail rather than over HTTP. The mailcore
 * instance is built from the account credentials passed to the constructor. A call to execute
 * prepares the request, sends it, and registers a listener that forwards the serviceResult and
 * hides the optional progress bar. Image bytes and names gathered by mailcore are exposed through
 * the last three methods.
 */
package app.lorvivex.task;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import app.lorvivex.R;
import app.lorvivex.mail.mailcore;
import app.lorvivex.model.getnewsData;
import app.lorvivex.model.getnewsdetailsData;
import app.lorvivex.model.serviceResult;
import app.lorvivex.tables.RepoDB;
import app.lorvivex.tools.ComService;
import app.lorvivex.tools.CreateJson;
import app.lorvivex.tools.ProcessMessage;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mailTask {

    private Context mContext;
    private ProgressBar mProgress;
    private RepoDB mRepoDB;
    /**
     * Body of the most recently prepared operation; written by prepareOperation and read by
     * execute, so a case that fails to build keeps the previous body.
     */
    private String jsonData="";
    public mailcore mMail;
    /**
     * Copied once from mailcore in the constructor; later changes inside mailcore are not
     * reflected here.
     */
    public boolean bDataError=false;

    //Set up starts
    ServiceResponseListener serviceHandler;
    public interface ServiceResponseListener
    {
        public abstract void  onEvent(serviceResult result);
    }

    //set the listener from enveluping class
    public void setServiceResponseListener(ServiceResponseListener listener)
    {
        serviceHandler = listener;
    }

    //send back data to the caller
    protected  void serviceResponse(serviceResult result)
    {
        //fire the global event
        if(serviceHandler != null)
            serviceHandler.onEvent(result);
    }
    //Set up stops

    public mailTask(Context context, ProgressBar progress, RepoDB repo, String email, String pass ) {
        mProgress = progress;
        mContext = context;
        mMail=new mailcore(mContext,email,pass);
        bDataError=mMail.bDataError;
        mRepoDB = repo;
    }

    public void execute(ComService.TypeCommand operation,Object params) {
        String command;
        if (mProgress != null) {
            mProgress.setVisibility(View.VISIBLE);
        }
        // Must run before processMessages because it fills jsonData, which is sent with the
        // returned method name.
        command=prepareOperation(operation,params);
        mMail.processMessages(command, jsonData);
        // The listener forwards the result first and then hides the progress bar.
        mMail.setOnReadMessagesListener(new mailcore.OnReadMessagesListener() {
            @Override
            public void onEvent(serviceResult result) {
                serviceResponse(result);
                if (mProgress != null) {
                    mProgress.setVisibility(View.GONE);
                }
            }
        });
    }
    private String prepareOperation(ComService.TypeCommand operation,Object params){
        //build the signed Json data for the operation and return the method name
        String nameMethod="";
        // Every request is tagged with the eNauta mode, sent as its ordinal under "conn".
        ComService.ConnMode connMode=ComService.ConnMode.eNauta;
        JSONObject bodyObj,dataObj;
        // An operation not listed leaves the method name empty and jsonData unchanged before
        // signing.
        switch (operation){
            case eRegister:
                nameMethod="u_reg";
                CreateJson createjson = new CreateJson(mContext, mRepoDB);
                jsonData = createjson.CreateJsonRegister(connMode,params);
                break;
            case eValidated:
                nameMethod="u_sacod";
                try {
                    // params is expected to be a String array holding the user then the code.
                    String[] sparams=(String[]) params;
                    dataObj = new JSONObject();
                    dataObj.put("conn",connMode.ordinal());
                    bodyObj = new JSONObject();
                    bodyObj.put("usr", sparams[0]);
                    bodyObj.put("acod", sparams[1]);
                    dataObj.put("bdy",bodyObj);
                    jsonData = dataObj.toString();
                } catch (JSONException e) {
                }
                break;
            case eSendValidCode:
                nameMethod="u_gacod";
                try {
                    String[] sparams=(String[]) params;
                    dataObj = new JSONObject();
                    dataObj.put("conn",connMode.ordinal());
                    bodyObj = new JSONObject();
                    bodyObj.put("usr",sparams[0]);
                    dataObj.put("bdy",bodyObj);
                    jsonData = dataObj.toString();
                } catch (JSONException e) {
                }
                break;
            case eUpdateProfile:
                nameMethod="u_uppf";
                try {
                    // The caller's JSONObject is used as the body and gets "conn" added to it
                    // directly.
                    dataObj = (JSONObject) params;
                    dataObj.put("conn",connMode.ordinal());
                    jsonData = dataObj.toString();
                } catch (JSONException e) {
                }
                break;
            case eGetNews:
                nameMethod="g_news";
                CreateJson cjson=new CreateJson(mContext, mRepoDB);
                try {
                    // Put in data Json record
                    getnewsData gd=(getnewsData) params;
                    dataObj = new JSONObject();
                    dataObj.put("id",gd.getId());
                    // Put in data Json connection
                    dataObj.put("conn",connMode.ordinal());

                    // Process body data
                    bodyObj = new JSONObject();
                    // The subcategories are converted into a JSON array.
                    bodyObj.put("subc",new JSONArray(gd.getSubcategUser()));
                    bodyObj.put("lstmsg",gd.getLastmsg());
                    bodyObj.put("lstpub",gd.getLastpub());
                    // Status objects built by CreateJson from the local repository; the details
                    // and picture requests send empty objects instead.
                    bodyObj.put("nwssta",cjson.CreateJsonGetNews());
                    bodyObj.put("pubsta",cjson.CreateJsonGetNewsPub());
                    bodyObj.put("hlpreq",new JSONArray());
                    dataObj.put("bdy",bodyObj);
                    jsonData = dataObj.toString();
                } catch (JSONException e) {
                }
                break;
            case eGetNewsDetails:
                nameMethod="g_nwsdet";
                getnewsdetailsData gdet=(getnewsdetailsData) params;
                try {
                    dataObj = new JSONObject();
                    dataObj.put("id",gdet.getId());
                    dataObj.put("conn",connMode.ordinal());

                    bodyObj = new JSONObject();
                    bodyObj.put("idnws",new JSONArray(gdet.getIdnws()));
                    bodyObj.put("lstmsg",gdet.getLstmsg());
                    bodyObj.put("lstpub",gdet.getLstpub());
                    bodyObj.put("nwssta",new JSONObject());
                    bodyObj.put("pubsta",new JSONObject());
                    bodyObj.put("hlpreq",new JSONArray());

                    dataObj.put("bdy",bodyObj);
                    jsonData = dataObj.toString();
                } catch (JSONException e) {
                }
                break;
            case eGetNewsPic:
                nameMethod="g_nwspic";
                try {
                    dataObj = new JSONObject();
                    getnewsData gh = (getnewsData) params;
                    dataObj.put("id",gh.getId());
                    dataObj.put("conn", connMode.ordinal());

                    bodyObj = new JSONObject();
                    JSONArray ja=new JSONArray();
                    // "news" is an array holding one inner array, e.g. subcategories 3 and 7 give
                    // [[3,7]].
                    ja.put(new JSONArray(gh.getSubcategUser()));
                    bodyObj.put("news",ja);
                    bodyObj.put("lstmsg",gh.getLastmsg());
                    bodyObj.put("lstpub",gh.getLastpub());
                    bodyObj.put("nwssta",new JSONObject());
                    bodyObj.put("pubsta",new JSONObject());
                    bodyObj.put("hlpreq",new JSONArray());

                    dataObj.put("bdy",bodyObj);
                    jsonData = dataObj.toString();
                } catch (JSONException e) {
                }
                break;
            case eResetPassword:
                nameMethod="u_rpass";
                // Expected order: user, new password, code.
                String []sr=(String[]) params;
                try {
                    dataObj = new JSONObject();
                    dataObj.put("conn",connMode.ordinal());

                    bodyObj = new JSONObject();
                    bodyObj.put("usr",sr[0]);
                    bodyObj.put("pwd",sr[1]);
                    bodyObj.put("acod",sr[2]);

                    dataObj.put("bdy",bodyObj);
                    jsonData = dataObj.toString();
                } catch (JSONException e) {
                }
                break;

            case eSyncAll:
                nameMethod="s_all";
                try {
                    dataObj = new JSONObject();

                    // params is an int array whose first element is the id.
                    dataObj.put("id",((int[]) params)[0]);
                    dataObj.put("conn",connMode.ordinal());

                    bodyObj = new JSONObject();
                    JSONArray arr=new JSONArray();
                    // A full sync always sends 0 as the last message marker.
                    bodyObj.put("lstmsg",0);
                    // Put in data Json Category
                    int [][] rows=mRepoDB.ReadTableCategoryForReg();
                    // Each int[][] becomes an array of row arrays, e.g. {{1,2},{3,4}} gives
                    // [[1,2],[3,4]].
                    bodyObj.put("catg", new JSONArray(rows));

                    // Put in data Json subcategory
                    rows=mRepoDB.ReadTableSubCategoryForReg();
                    bodyObj.put("subc", new JSONArray(rows));

                    //Put in data Json Agencies
                    rows=mRepoDB.ReadTableAgencyForReg();
                    bodyObj.put("agen", new JSONArray(rows));

                    bodyObj.put("hlpreq",arr);

                    dataObj.put("bdy",bodyObj);
                    jsonData = dataObj.toString();
                } catch (JSONException e) {
                }
                break;
        }
        String sign=null;
        try {
            // The HMAC covers the body before "sign" is added, keyed with the sign_key string
            // resource.
            sign=ProcessMessage.hash_hmac(jsonData,mContext.getText(R.string.sign_key).toString());
        } catch (Exception e) {
        }
        try {
            // If hashing failed, sign is null, and putting null removes the key, so the body goes
            // out without "sign". If parsing fails, the unsigned body is kept.
            dataObj = new JSONObject(jsonData);
            dataObj.put("sign",sign);
            jsonData = dataObj.toString();
        } catch (JSONException e) {
        }
        // The method name tells mailcore which service operation the signed body belongs to.
        return nameMethod;
    }

    public  int getListImageLength(){
        // Delegates to mailcore, which holds the received images.
        return mMail.getListImageLength();
    }

    public List<byte[]> getListImage(){
        return mMail.getListImage();
    }

    public List<String> getListName(){
        return mMail.getListName();
    }
}
