package app.lorvivex.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UtilityFile {

    /**
     * Writes the bitmap as JPEG to the temporary file "share.jpeg" (see
     * ProcessMessage.getTempFile) and returns a content Uri to it from the app's FileProvider,
     * which the app receiving a share intent may read.
     * Returns null if the file can not be written.
     */
    public static Uri getLocalBitmapUri(Context context, Bitmap bmp) {

        Uri bmpUri = null;

        try {

            File file = ProcessMessage.getTempFile(context, "share.jpeg");

            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();

            bmpUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IOException e) {

            e.printStackTrace();
        }

        return bmpUri;
    }
}
