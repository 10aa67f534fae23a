package app.lorvivex.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UtilityFile {

    /**
     * Writes the bitmap as JPEG to the temporary file "share.jpeg" (see
     * ProcessMessage.getTemporalFile) and returns a file Uri to it, for a share intent.
     * Returns null if the file can not be written.
     */
    public static Uri getLocalBitmapUri(Context context, Bitmap bmp) {

        Uri bmpUri = null;

        try {

            File file = ProcessMessage.getTemporalFile(context, "share.jpeg");

            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();

            bmpUri = Uri.fromFile(file);
        } catch (IOException e) {

            e.printStackTrace();
        }

        return bmpUri;
    }
}
