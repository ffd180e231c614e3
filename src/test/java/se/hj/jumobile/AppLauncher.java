/*
 * Starts the app through AppHost, lets pending work finish, prints every text on the screen and
 * then renders the activity's window into a PNG. The steps run in this order so that both the
 * printed texts and the picture come from the screen after AppHost.settle has run.
 */
package se.hj.jumobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: launches the app as Android's launcher does, against the web-service stand-in, prints
 * the texts the screen shows and writes target/screen.png. Run it with the README's start command;
 * it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws IOException {
        Activity main = AppHost.launch();
        AppHost.settle();
        for (String text : AppHost.texts()) {
            System.out.println(text);
        }
        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the picture covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist. PNG is lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
