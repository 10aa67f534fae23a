/*
 * Downloads agency pictures on a background thread, one per downAgencyParams, from the agencies
 * folder on the configured host. Each picture is buffered fully in memory. It is then passed to
 * main's saveAgencyPic on the UI thread through a shared Runnable. The worker waits on a volatile
 * flag until that call is done before it reuses the shared fields for the next picture. No
 * notification is shown, and the progress and completion callbacks do nothing.
 */
package app.lorvivex.task;

import android.content.Context;
import android.os.AsyncTask;

import app.lorvivex.R;
import app.lorvivex.model.downAgencyParams;
import app.lorvivex.ui.main;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class downpicsAgencyTask extends AsyncTask<downAgencyParams, Integer, Void>{

    private downAgencyParams down;
    private byte[] pic;
    private boolean http_ssl=false;
    private String url;
    private String picName;
    private Runnable runnable;
    /**
     * Set by the worker before posting and cleared by the Runnable; volatile so the polling worker
     * sees the change made on the UI thread.
     */
    private volatile boolean bRefresh=false;
    private Context mContext;

    //Set up starts
    DownloadResponseListener downloadHandler;
    public interface DownloadResponseListener {
        void onEvent(int cmd, String responseString);
    }
    //set the listener from enveluping class
    public void setDownloadResponseListener(DownloadResponseListener d)
    {
        downloadHandler = d;
    }
    //send back data to the caller
    protected  void downloadResponse(int cmd,String params)
    {
        //fire the global event
        if(downloadHandler != null)
            downloadHandler.onEvent(cmd,params);
    }
    //Set up stops

    public downpicsAgencyTask(Context mContext) {
        this.mContext = mContext;
        http_ssl=mContext.getText(R.string.http_ssl).toString().equals("S");
        // HTTPS only when the resource text is exactly "S"; gives
        // "<scheme>://<host>/images/agencies/".
        url=(http_ssl?"https://":"http://")+this.mContext.getText(R.string.hostname).toString()+"/images/agencies/";
        // The context must be main, since both this Runnable and the posting step cast it to main.
        runnable=new Runnable(){
            @Override
            public void run (){
                ((main) mContext).saveAgencyPic(down,pic);
                // Clearing the flag after saving is what lets the worker go on to the next
                // picture.
                bRefresh=false;
            }
        };
    }


    protected void onPreExecute() {
    }

    protected Void doInBackground(downAgencyParams... downloads) {
        try {
            for (downAgencyParams down : downloads) {
                this.down=down;
                picName=this.down.getPicName();
                // The picture name is appended to the agencies base URL as given.
                URL url = new URL(this.url+picName);
                URLConnection connection = url.openConnection();
                connection.connect();
                int fileLength = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(connection.getInputStream());

                byte data[] = new byte[1024];
                int total = 0;
                int count;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try {
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        buffer.write(data, 0, count);
                        if (fileLength > 0) {
                            // Example: 512 of 2048 bytes gives 25; long arithmetic avoids int
                            // overflow and min caps at 100.
                            publishProgress((int) Math.min(100L, total * 100L / fileLength));
                        }
                    }
                } finally {
                    input.close();
                }
                pic=buffer.toByteArray();
                // Must be set before posting, or a fast Runnable could clear it first and leave
                // the worker waiting forever.
                bRefresh=true;
                ((main) mContext).runOnUiThread(runnable);
                // wait until the UI thread has consumed the picture
                while(bRefresh){
                    Thread.sleep(250);
                }
            }
        } catch (Exception e) {
            // Any failure stops the remaining downloads; the task still finishes normally.
            e.getMessage();
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(Void result) {
    }
}
