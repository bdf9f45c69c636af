/*
 * Runs MainActivity under Robolectric with native graphics and waits until the first sync reports
 * either a saved count or offline. It then prints every text on screen and draws the decor view
 * into a PNG. The closing lifecycle calls let the activity shut its parts down.
 */
package de.tallaren.booxdrop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's example run, not a test: stubs/start runs it against the Mac stand-in. It opens
 * MainActivity, lets the first sync end, prints the screen's texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
    @Test public void run() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = screen.get();
        // Either status ends the wait, so the run finishes whether or not a Mac answers.
        Ui.until(() -> Ui.status(a).contains("saved ·") || Ui.status(a).startsWith("Offline"));
        System.out.print(Ui.texts(a.root));
        View window = a.getWindow().getDecorView();
        Bitmap png = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(png));
        // The target directory must already exist. PNG is lossless, so the quality value has no
        // effect.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { png.compress(Bitmap.CompressFormat.PNG, 100, out); }
        // Walking down through pause and destroy runs the activity's close calls for library,
        // updater and transport.
        screen.pause().stop().destroy();
    }
}
