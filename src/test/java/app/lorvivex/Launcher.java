package app.lorvivex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.lorvivex.ui.splash;
import backend.Server;

/**
 * The start of the program, not a test: Robolectric is the host of this Android app. It starts the
 * stand-in backend on this machine, creates the launcher activity splash, lets the main looper run
 * and follows each activity the app itself starts, printing each screen's name and saving a
 * screenshot of it under target/screens. It clicks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Server.start();
        try {
            File dir = new File("target/screens");
            dir.mkdirs();
            Activity shown = Robolectric.buildActivity(splash.class).setup().get();
            for (int n = 1; shown != null; n++) {
                String name = shown.getClass().getSimpleName();
                System.out.println("Screen " + n + ": " + name);
                View decor = shown.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + name + ".png"))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                shown = Screens.next(10000);
            }
        } finally {
            Server.stop();
        }
    }
}
