package com.ixrario.aqnet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import aqweb.AqWebServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command (see README): starts the web service stand-in with the shipped seed, points
 * the settings at it, launches MainActivity under Robolectric, does the host's part for what the
 * app asks, and saves a PNG of the screen shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AqWebServer server = SyncHost.startStandIn();
        try {
            Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs the sync MainActivity requested during setup, if any. Its result is ignored
            // because the app may have nothing to sync.
            SyncHost.runPendingSync();
            ShadowActivity.IntentForResult asked = shadowOf(shown).getNextStartedActivityForResult();
            // Robolectric only records a started-for-result screen, so it is built here from the
            // same intent and becomes the screen that is saved.
            if (asked != null) {
                Intent intent = asked.intent;
                // Assumes an explicit intent. getComponent is null for an implicit one.
                Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                shown = Robolectric.buildActivity(screen, intent).setup().get();
            }
            File png = new File("target/screen.png").getAbsoluteFile();
            View decor = shown.getWindow().getDecorView();
            // NATIVE graphics mode makes draw produce real pixels. The size comes from the @Config
            // qualifiers.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen shown: " + png);
        } finally {
            server.stop();
        }
    }
}
