/*
 * Runs a single service call on a background thread. The URL and JSON of the first taskParams are
 * passed, with the stored user id, token and context, to serviceCall.execute. An optional progress
 * bar is shown before the work and hidden afterwards. The resulting serviceResult is delivered to
 * the registered listener on the UI thread. Any failure produces a null result, which the listener
 * still receives.
 */
package app.lorvivex.task;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import app.lorvivex.model.serviceResult;
import app.lorvivex.model.taskParams;
import app.lorvivex.services.serviceCall;

import java.io.IOException;

import org.json.JSONException;

public class serviceTask extends AsyncTask<taskParams, Integer, serviceResult> {

        private ProgressBar mProgress;
        private String mUserId, mToken;
        private Context mContext;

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

    public serviceTask(ProgressBar progress, String userId, String token,Context context) {
            mProgress = progress;
            mUserId=userId;
            mToken=token;
            mContext=context;
        }

        protected void onPreExecute() {
            // A null progress bar is allowed and simply skips the visual feedback.
            if (mProgress==null){
                return;
            }
            mProgress.setVisibility(View.VISIBLE);

        }

        @Override
        protected serviceResult doInBackground(taskParams... params) {
            try {
                // Only the first params entry is used.
                return Execute(params[0].getUrl(), params[0].getJson(),mUserId,mToken,mContext);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Returned only when an exception escapes Execute; the listener then receives null.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(serviceResult result) {
            if (mProgress!=null)
                mProgress.setVisibility(View.GONE);
            // The result may be null, so listeners have to check it before use.
            serviceResponse(result);
        }

        @Override
        protected void onCancelled(serviceResult result) {

        }

        public serviceResult Execute(String url, String json,String userId,String token,Context context) throws JSONException, IOException {
            try {
                // Any exception from the call is caught here and turned into null, so the declared
                // exceptions do not reach doInBackground from this call.
                return serviceCall.execute(url, json,userId,token, context);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
}
