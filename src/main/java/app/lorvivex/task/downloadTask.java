/*
 * Downloads a batch of pictures on a background thread, one per downParams, reading each fully
 * into memory while it reports percent progress to a notification. When a picture is complete, its
 * bytes are handed to the UI thread through one shared Runnable. That Runnable either refreshes a
 * list row, stores detail-screen pictures, or saves publicity pictures, depending on the params
 * and the hosting screen. The worker polls a volatile flag until that Runnable has run, because
 * the next picture overwrites the same fields. When the batch ends, the notification is completed
 * and a detail screen is told to reload its pictures.
 */
package app.lorvivex.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import app.lorvivex.R;
import app.lorvivex.model.downParams;
import app.lorvivex.notification.NotificationHelper;
import app.lorvivex.tools.ComService;
import app.lorvivex.tools.ProcessMessage;
import app.lorvivex.ui.main;
import app.lorvivex.ui.newsdetail;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class downloadTask extends AsyncTask<downParams, Integer, Void> {

    private Context mContext;
    private NotificationHelper mNotificationHelper;
    /**
     * The current item, shared between the worker and the UI Runnable; it is replaced on every
     * loop pass, so it must not change while the Runnable still reads it.
     */
    private downParams down;
    private byte[] pic;
    private int position;
    private boolean http_ssl=false;
    private String url,urlpub;
    private String picName;
    private Runnable runnable;
    /**
     * Set by the worker before posting and cleared by the Runnable on the UI thread; volatile so
     * the worker's wait loop sees the UI thread's write.
     */
    private volatile boolean bRefresh=false;

    //Set up starts
    DownloadResponseListener downloadHandler;
    public interface DownloadResponseListener
    {
        public abstract void  onEvent(int cmd,String responseString);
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

    public downloadTask(Context mContext,int position,ComService.MediaQuality quality) {
        this.mContext = mContext;
        mNotificationHelper = new NotificationHelper(this.mContext);
        this.position=position;
        // HTTPS is used only when the resource text is exactly "S"; any other value gives plain
        // http.
        http_ssl=mContext.getText(R.string.http_ssl).toString().equals("S");
        String calidad="";
        // Maps the quality to an image folder, e.g. eMedium gives
        // "<scheme>://<host>/images/news/medium/"; a constant not listed here leaves the folder
        // name empty.
        switch (quality){
            case eLow:calidad="low";break;
            case eMedium:calidad="medium";break;
            case eHigh:calidad="high";break;
        }
        url=(http_ssl?"https://":"http://")+this.mContext.getText(R.string.hostname).toString()+"/images/news/"+calidad+"/";
        urlpub=(http_ssl?"https://":"http://")+this.mContext.getText(R.string.hostname).toString()+"/images/publicities/";
        // Runs on the UI thread; for news pictures the context is expected to be main or
        // newsdetail, since any other Activity reaches the newsdetail cast.
        runnable=new Runnable(){
            @Override
            public void run (){
                if (down!=null) {
                    if (down.isPicNews()) {
                        if (mContext instanceof main) {
                            ((main) mContext).RefreshItemListView(position,down,pic);
                        } else {
                            ((newsdetail) mContext).saveImagePics(down, pic);
                        }
                    } else {
                        ProcessMessage.savePubPics(down, pic);
                    }
                }
                // Cleared only after the picture has been consumed, which is what releases the
                // waiting worker.
                bRefresh=false;
            }
        };
    }
    protected void onPreExecute() {
        mNotificationHelper.createNotification();
    }

    protected Void doInBackground(downParams... downloads) {
        try {
            for (downParams down : downloads) {
                this.down=down;
                picName=this.down.getPicName();
                // News pictures come from the quality folder and others from the publicities
                // folder, with the picture name appended as given.
                URL url = new URL((down.isPicNews()?this.url:urlpub)+picName);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getContentLength gives -1 when the size is unknown; progress is then not
                // published.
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
                            // Example: 1024 of 4096 bytes gives 25; long arithmetic keeps
                            // total*100 from overflowing int, and min caps the value at 100 if
                            // more bytes arrive than were declared.
                            publishProgress((int) Math.min(100L, total * 100L / fileLength));
                        }
                    }
                } finally {
                    input.close();
                }
                pic=buffer.toByteArray();
                // The flag must be set before posting; otherwise the Runnable could clear it first
                // and the worker would then wait forever.
                bRefresh=true;
                ((Activity) mContext).runOnUiThread(runnable);
                // wait until the UI thread has consumed the picture
                while(bRefresh){
                    // Blocks the worker in 250 ms steps, so pictures are handed over strictly one
                    // at a time.
                    Thread.sleep(250);
                }
            }
        } catch (Exception e) {
            // The first failure ends the whole batch; doInBackground still returns normally, so
            // onPostExecute runs.
            e.getMessage();
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        mNotificationHelper.progressUpdate(progress[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        mNotificationHelper.completed();
        // Only the detail screen gets a final refresh; main is updated per item by the Runnable.
        if (mContext instanceof newsdetail) {
            ((newsdetail) mContext).updatePicsMain(true);
            ((newsdetail) mContext).updatePics();
        }
    }
}
