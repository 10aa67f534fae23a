/*
 * Checks whether the service is reachable by sending a POST to the URL in the first taskParams and
 * treating an HTTP 200 answer as success. An optional progress bar is shown before the work and
 * hidden afterwards. The boolean result is passed to the registered listener on the UI thread.
 */
package app.lorvivex.task;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import app.lorvivex.model.taskParams;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;

public class internetTask extends AsyncTask<taskParams, Integer, Boolean> {

    private ProgressBar mProgress;

    //Set up starts
    InternetResponseListener internetHandler;
    public interface InternetResponseListener
    {
        public abstract void  onEvent(boolean success);
    }
    //set the listener from enveluping class
    public void setInternetResponseListener(InternetResponseListener listener)
    {
        internetHandler = listener;
    }
    //send back data to the caller
    protected  void internetResponse(boolean success)
    {
        //fire the global event
        if(internetHandler != null)
            internetHandler.onEvent(success);
    }
    //Set up stops

    public internetTask(ProgressBar progress) {
        this.mProgress = progress;
    }

    protected void onPreExecute() {
        // A null progress bar is allowed; the task then runs without any visual feedback.
        if (mProgress==null){
            return;
        }
        mProgress.setVisibility(View.VISIBLE);

    }

    protected Boolean doInBackground(taskParams... params) {
        try{
            // Only the first params entry is used; further entries are ignored.
            return isInternetConnection(params[0].getUrl(), params[0].getJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only if an exception escapes; isInternetConnection already catches everything
        // itself, so failures normally come back as false from it.
        return false;
    }
    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mProgress!=null)
            mProgress.setVisibility(View.GONE);
        // The listener gets false as well as true; a cancelled task ends in the empty onCancelled,
        // so the listener is not called.
        internetResponse(result);
    }
    @Override
    protected void onCancelled(Boolean result) {

    }
    // Returns true if a POST to the given URL answers with HTTP 200
    public boolean isInternetConnection(String urlString, String json) throws JSONException, IOException  {
        boolean bCorrect = false;

        try {
            URL url = new URL(urlString);
            // The cast requires an https URL; an http URL makes the cast throw, which is caught
            // below and yields false.
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            // Connecting and reading each give up after 10 seconds, which ends up as false.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            // Only exactly 200 counts; codes such as 201 or 204 give false.
            bCorrect=(responseCode == HttpsURLConnection.HTTP_OK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bCorrect;
    }
}
