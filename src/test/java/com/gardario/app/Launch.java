/*
 * Runs the app once to look at it rather than to check it. It starts the matching service and
 * launches MainActivity, then lets half a second of posted work run. It then draws the decor view
 * into a bitmap and writes it as a PNG under target. Native graphics mode makes the drawing
 * produce real pixels.
 */
package com.gardario.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (run with -Dtest=Launch): the matching service stand-in on a free loopback port, then
 * MainActivity pointed at it as Android's launcher starts it, and a PNG of the screen it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void start() throws Exception {
        Harness.serve();
        MainActivity activity = Harness.launch().get();
        Harness.later(500);
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out window's size and full ARGB colour.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/gardario-screen.png").getAbsoluteFile();
        // PNG is lossless, so the quality value 100 is ignored.
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screen saved to " + file);
    }
}
