package app.lorvivex.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import app.lorvivex.R;
import app.lorvivex.model.NewsModel;
import app.lorvivex.model.PublicityModel;
import app.lorvivex.model.PublicityPicsModel;
import app.lorvivex.model.UserinfoModel;
import app.lorvivex.model.downParams;
import app.lorvivex.model.getnewsData;
import app.lorvivex.tables.RepoDB;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the screens, the tasks and ComService: window and keyboard tweaks,
 * bitmap crop/resize, network state, the request signature, the sealing of stored passwords, the
 * in-memory news and publicity lists, and the news refresh request (eGetNews).
 */
public class ProcessMessage {

    private static UserinfoModel userinfoModel = null;

    /* ********************************* Ventana y teclado ********************************* */

    /**
     * Keeps the system font scale from enlarging the app's text: a scale above 1.0 is set back to
     * 1.0 and the resources are updated. Must run before setContentView.
     */
    public static void adjustFontScale(Configuration configuration, Context context) {

        if (configuration.fontScale > 1.0f) {

            configuration.fontScale = 1.0f;

            Resources resources = context.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            resources.updateConfiguration(configuration, metrics);
        }
    }

    /**
     * White status bar with dark icons (API 23+). Before API 23 the icons are always light, so
     * the bar takes the app color instead.
     */
    public static void ChangeColorStatusBar(Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                window.setStatusBarColor(Color.WHITE);
            } else {

                window.setStatusBarColor(Color.parseColor("#3C22D6"));
            }
        }
    }

    /**
     * Makes the status and navigation bars transparent. The content is laid out behind the
     * navigation bar (the wizard screens move their buttons up by getHeightSoftKey); the status
     * bar shows the window background. Flags already set (light status bar) are kept.
     */
    public static void transparentStatusAndNavigation(Activity activity) {

        Window window = activity.getWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else {

            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    public static void hideSoftKeyboard(Activity activity, View view) {

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True when the device shows an on-screen navigation bar: the real display is larger than the
     * area given to the app.
     */
    public static boolean hasSoftKeys(Activity activity) {

        Display display = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        return (realMetrics.widthPixels - displayMetrics.widthPixels) > 0
                || (realMetrics.heightPixels - displayMetrics.heightPixels) > 0;
    }

    /**
     * Height in pixels of the navigation bar, 0 if the system does not define it.
     */
    public static int getHeightSoftKey(Activity activity) {

        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        if (resourceId > 0)
            return resources.getDimensionPixelSize(resourceId);

        return 0;
    }

    /* ************************************** Imagenes ************************************** */

    /**
     * Crops the centered square (side = shorter side of the bitmap) and scales it to size x size.
     * A size of 0 or less (a layout width such as MATCH_PARENT) keeps the square side. The source
     * bitmap is not recycled.
     */
    public static Bitmap getCropBitmap(Bitmap bitmap, int size, boolean filter) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int side = Math.min(width, height);

        int x = (width - side) / 2;
        int y = (height - side) / 2;

        Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, side, side);

        if (size <= 0 || size == side)
            return cropped;

        return Bitmap.createScaledBitmap(cropped, size, size, filter);
    }

    /**
     * Scales the bitmap to the given width, keeping its aspect ratio. The source bitmap is not
     * recycled.
     */
    public static Bitmap getResizeBitmap(Bitmap bitmap, int newWidth, boolean filter) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (newWidth == width)
            return bitmap;

        int newHeight = Math.max(1, Math.round((float) height * newWidth / width));

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, filter);
    }

    /**
     * Stores a downloaded publicity picture (picture number 1 or 2) in table publicitypics.
     */
    public static void savePubPics(downParams down, byte[] pic) {

        RepoDB repoDB = DataGlobal.getRepository();

        PublicityPicsModel publiPicModel = repoDB.ReadTablePublicityPics(down.getId());
        if (publiPicModel == null) {

            publiPicModel = new PublicityPicsModel();
            publiPicModel.setPublicity_Id(down.getId());
        }

        switch (down.getPicNumber()) {
            case 1:
                publiPicModel.setPic1(pic);
                break;
            case 2:
                publiPicModel.setPic2(pic);
                break;
        }

        repoDB.UpdateTablePublicityPics(publiPicModel);
    }

    /**
     * A file with the given name in the app's cache folder (external if available, so other apps
     * can read it). The file is not created here.
     */
    public static File getTempFile(Context context, String name) {

        File dir = context.getExternalCacheDir();
        if (dir == null)
            dir = context.getCacheDir();

        return new File(dir, name);
    }

    /* ********************************** Validacion y firma ********************************** */

    public static boolean validateEmail(String email) {

        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * HMAC-SHA256 of data with key, as a 64-character lowercase hex string.
     */
    public static String hash_hmac(String data, String key) throws NoSuchAlgorithmException, InvalidKeyException {

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));

        byte[] hash = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));

        StringBuilder sb = new StringBuilder(hash.length * 2);
        for (byte b : hash) {

            sb.append(String.format("%02x", b & 0xff));
        }

        return sb.toString();
    }

    /**
     * HMAC of a server reply {"ret":{...,"sign":"<64 hex>"}} as the backend signs it: over the
     * "ret" object as sent, without its last member "sign", with the key R.string.sign_key.
     */
    public static String replySignature(Context context, String reply) throws NoSuchAlgorithmException, InvalidKeyException {

        return hash_hmac(reply.substring(reply.indexOf('{', 1), reply.length() - 76) + "}",
                context.getText(R.string.sign_key).toString());
    }

    /** Alias of the Android keystore's key that seals the passwords kept on the device. */
    private static final String SECRET_KEY = "lorvivex_secrets";

    /**
     * A password as the preferences and the database keep it: from API 23 sealed with AES-GCM
     * under a key that stays in the Android keystore, as Base64 of the IV and the sealed text.
     */
    public static String encryptSecret(String secret) {

        if (secret == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return secret;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey());
            byte[] iv = cipher.getIV();
            byte[] text = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
            byte[] sealed = Arrays.copyOf(iv, iv.length + text.length);
            System.arraycopy(text, 0, sealed, iv.length, text.length);
            return Base64.encodeToString(sealed, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("the password could not be sealed", e);
        }
    }

    /** The password that encryptSecret sealed; a value stored in clear by an earlier version is returned as it is. */
    public static String decryptSecret(String stored) {

        if (stored == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return stored;
        try {
            byte[] sealed = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, sealed, 0, 12));
            return new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return stored;
        }
    }

    private static SecretKey secretKey() throws Exception {

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(SECRET_KEY)) return (SecretKey) keyStore.getKey(SECRET_KEY, null);

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(SECRET_KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /* **************************************** Red **************************************** */

    public static boolean isOnline(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnected();
    }

    /**
     * "haveMobile" is "true" when the active connection is mobile data, "false" otherwise
     * (Wi-Fi or other).
     */
    public static Map<String, String> getNetworkState(Context context) {

        Map<String, String> state = new HashMap<>();

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        boolean haveMobile = netInfo != null && netInfo.isConnected()
                && netInfo.getType() == ConnectivityManager.TYPE_MOBILE;

        state.put("haveMobile", String.valueOf(haveMobile));

        return state;
    }

    /* ******************************* Noticias y publicidad ******************************* */

    public static void SetUserinfoModel(UserinfoModel model) {

        userinfoModel = model;
    }

    /**
     * The news with that NewsId in the list, or null.
     */
    public static NewsModel getNews(List<NewsModel> list, int newsId) {

        if (list != null) {

            for (NewsModel news : list) {

                if (news.NewsId == newsId)
                    return news;
            }
        }

        return null;
    }

    public static boolean checkNews(List<NewsModel> list, int newsId) {

        return getNews(list, newsId) != null;
    }

    /**
     * Removes every entry with that NewsId from the list.
     */
    public static void deleteNews(List<NewsModel> list, int newsId) {

        for (int i = list.size() - 1; i >= 0; i--) {

            if (list.get(i).NewsId == newsId)
                list.remove(i);
        }
    }

    public static boolean checkPublicity(List<PublicityModel> list, int id) {

        for (PublicityModel pub : list) {

            if (pub.Id == id)
                return true;
        }

        return false;
    }

    /**
     * Removes every entry with that Id from the list.
     */
    public static void deletePublicity(List<PublicityModel> list, int id) {

        for (int i = list.size() - 1; i >= 0; i--) {

            if (list.get(i).Id == id)
                list.remove(i);
        }
    }

    /**
     * Asks the backend for the news of a tab (eGetNews). Tab 0 ("Todas") sends all the user's
     * subcategories, any other tab the subcategories of its category. lstmsg and lstpub come from
     * the stored user (LastServerMessage, LastPublicity); ComService adds nwssta/pubsta and
     * handles the answer. Returns false, and stops the swipe spinner, when nothing could be
     * requested: no user, no subcategories, or no connection (ComService then shows the error).
     */
    public static boolean RefreshNews(Context context, ProgressBar progressBar, int position, SwipeRefreshLayout swipeRefreshLayout, RepoDB repoDB) {

        repoDB.ReadTableUserInfo();
        UserinfoModel user = repoDB.getUserinfoModel();
        if (user != null) {

            userinfoModel = user;
        } else {

            user = userinfoModel;
        }

        int[] subcateg = null;
        if (position == 0) {

            subcateg = repoDB.ReadTableCategoryUser();
        } else {

            List<Integer> listSubcateg = DataGlobal.getTabSubcategory(position);
            if (listSubcateg != null) {

                subcateg = new int[listSubcateg.size()];
                for (int i = 0; i < subcateg.length; i++) {

                    subcateg[i] = listSubcateg.get(i);
                }
            }
        }

        if (user == null || subcateg == null || subcateg.length == 0) {

            if (swipeRefreshLayout != null)
                swipeRefreshLayout.setRefreshing(false);

            return false;
        }

        int lastMessage = (user.LastServerMessage != null) ? Integer.valueOf(user.LastServerMessage) : 0;
        String lastPublicity = (user.LastPublicity != null) ? user.LastPublicity : "0";

        getnewsData getnews = new getnewsData(user.Id, subcateg, position, lastMessage, lastPublicity);

        boolean online = isOnline(context);

        ComService comService = new ComService(context, progressBar, repoDB);
        comService.SendBackend(ComService.TypeCommand.eGetNews, getnews, swipeRefreshLayout);

        return online;
    }
}
